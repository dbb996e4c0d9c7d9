/*
 * Checks YEnc.decode against blocks built in the test from a header line, data lines encoded by
 * the body helper, and a trailer holding the size and a CRC32 from the crc helper. The tests cover
 * single-part and multi-part headers, a trailer with no final line break, data lines longer than
 * in the other blocks, and several malformed blocks. Within a test one YEnc instance is reused
 * across decodes, and its getters are read after the decode they describe.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class YEncTest {

    /** Bytes whose encoded forms are NUL, LF, CR and '=' (all escaped), and bytes above 127. */
    static final byte[] DATA = {(byte) 0xD6, (byte) 0xE0, (byte) 0xE3, 0x13, 0x00, 'A', (byte) 0xFF, ' ', '.', (byte) 0x80};

    /** Encodes data lines by the yEnc rules: each byte plus 42, critical characters escaped as '=' and the character plus 64. */
    static String body(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking wraps the sum into 0..255: 0xD6 is -42 as a signed byte, so -42 + 42 gives
            // 0, which the next check then escapes.
            int c = (b + 42) & 0xFF;
            if (c == 0 || c == '\n' || c == '\r' || c == '=') {
                // Escape example: c = 0 becomes '=' followed by 0 + 64 = 64, the character '@',
                // and '=' (61) becomes '=' followed by 125.
                sb.append('=').append((char) ((c + 64) & 0xFF));
            } else {
                sb.append((char) c);
            }
        }
        return sb.append("\r\n").toString();
    }

    static String crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Written as lower-case hex without leading zeros, the form placed into the trailer lines.
        return Long.toHexString(crc.getValue());
    }

    @Test
    void decodesSinglePartBlock() throws Exception {
        String block = "=ybegin line=128 size=10 name=my file.bin\r\n" + body(DATA)
                + "=yend size=10 crc32=" + crc(DATA) + "\r\n";
        YEnc yenc = new YEnc();
        assertArrayEquals(DATA, yenc.decode(block.toCharArray()));
        assertEquals("my file.bin", yenc.getFileName());
        assertEquals(10, yenc.getSize());
        assertEquals(128, yenc.getLineLength());
    }

    @Test
    void decodesPartAndChecksPartCrc() throws Exception {
        String head = "=ybegin part=1 line=128 size=10 name=p.bin\r\n=ypart begin=1 end=10\r\n" + body(DATA);
        YEnc yenc = new YEnc();
        // The pcrc32 covers the bytes of this part, and here the one part holds the whole file, so
        // crc(DATA) matches it.
        assertArrayEquals(DATA, yenc.decode((head + "=yend size=10 part=1 pcrc32=" + crc(DATA) + "\r\n").toCharArray()));
        assertEquals(1, yenc.getBegin());
        assertEquals(10, yenc.getEnd());
        assertThrows(Exception.class, () -> yenc.decode((head + "=yend size=10 part=1 pcrc32=1234abcd\r\n").toCharArray()));
        // a part's crc32 is that of the whole file, not of the part
        assertArrayEquals(DATA, yenc.decode((head + "=yend size=10 part=1 pcrc32=" + crc(DATA)
                + " crc32=1234abcd\r\n").toCharArray()));
    }

    @Test
    void keepsLastLineAndLongLines() throws Exception {
        YEnc yenc = new YEnc();
        // trailer without a final CRLF is still checked
        assertThrows(Exception.class, () -> yenc.decode(("=ybegin line=128 size=10 name=a\r\n" + body(DATA)
                + "=yend size=10 crc32=deadbeef").toCharArray()));
        // Casting i to a byte cycles through all 256 byte values several times, so every escaped
        // value appears, and body puts all 1500 bytes on one data line within the declared
        // line=2000.
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String block = "=ybegin line=2000 size=1500 name=long.bin\r\n" + body(data)
                + "=yend size=1500 crc32=" + crc(data) + "\r\n";
        assertArrayEquals(data, yenc.decode(block.toCharArray()));
    }

    @Test
    void rejectsBadBlocks() {
        YEnc yenc = new YEnc();
        String data = body(DATA);
        // wrong checksum
        assertThrows(Exception.class, () -> yenc.decode(("=ybegin line=128 size=10 name=a\r\n" + data
                + "=yend size=10 crc32=deadbeef\r\n").toCharArray()));
        // header without size, checksum not hexadecimal, no header at all
        assertThrows(Exception.class, () -> yenc.decode(("=ybegin line=128 name=a\r\n" + data).toCharArray()));
        assertThrows(Exception.class, () -> yenc.decode(("=ybegin line=128 size=10 name=a\r\n" + data
                + "=yend size=10 crc32=xyz\r\n").toCharArray()));
        assertThrows(Exception.class, () -> yenc.decode(data.toCharArray()));
    }
}
