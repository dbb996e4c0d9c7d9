package com.elrorio.inet.util;

/**
 * The <code>=ybegin</code> line of a yEnc block.
 */
public class YEncHeader {
    private long size = -1;
    private long lines = -1;
    private String fileName;

    /**
     * Reads the size, line length and file name.
     *
     * @param line the =ybegin line
     * @throws Exception if the size or the name is missing or a value is not a number
     */
    public void parseHeader(char[] line) throws Exception {
        // Fields are set before the check, so after a throw they hold what was read from the bad
        // line.
        size = YEncUtil.number(line, "size");
        // The value of the line= keyword is the line length. It is optional, and -1 when absent.
        lines = YEncUtil.number(line, "line");
        fileName = YEncUtil.value(line, "name");
        // A size of 0 passes; a missing or negative size, or a missing name, fails.
        if (size < 0 || fileName == null) {
            throw new Exception("Invalid yEnc header: " + new String(line));
        }
    }

    /**
     * @return the size of the whole file
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the line length of the encoded text, -1 if not given
     */
    public long getLines() {
        return lines;
    }

    public String getFileName() {
        return fileName;
    }
}
