package com.elrorio.inet.util;

/**
 * The <code>=ypart</code> line of one part of a multipart yEnc file.
 */
public class YEncPart {
    private long begin = -1;
    private long end = -1;

    /**
     * Reads the offsets of the part.
     *
     * @param line the =ypart line
     * @throws Exception if begin or end is missing or not a number
     */
    public void parsePart(char[] line) throws Exception {
        // Both keywords are required. A begin or end of 0 passes, and the two values are not
        // compared with each other.
        begin = YEncUtil.number(line, "begin");
        end = YEncUtil.number(line, "end");
        if (begin < 0 || end < 0) {
            throw new Exception("Invalid yEnc part line: " + new String(line));
        }
    }

    /**
     * @return the offset of the first byte of this part in the file, counted from 1
     */
    public long getBegin() {
        return begin;
    }

    /**
     * @return the offset of the last byte of this part in the file, counted from 1
     */
    public long getEnd() {
        return end;
    }
}
