package com.elrorio.inet.util;

/**
 * The <code>=yend</code> line of a yEnc block.
 */
public class YEncTrailer {
    private long crc = -1;
    private long pcrc = -1;

    /**
     * Reads the checksums.
     *
     * @param line the =yend line
     * @throws Exception if a checksum is not a hexadecimal number
     */
    public void parseTrailer(char[] line) throws Exception {
        // Both checksums are optional, and each is -1 when absent. An eight-digit hex value read
        // into a long is never negative.
        crc = YEncUtil.hex(line, "crc32");
        pcrc = YEncUtil.hex(line, "pcrc32");
    }

    /**
     * @return the CRC32 of the whole file, -1 if not given
     */
    public long getCRC() {
        return crc;
    }

    /**
     * @return the CRC32 of this part, -1 if not given
     */
    public long getPCRC() {
        return pcrc;
    }
}
