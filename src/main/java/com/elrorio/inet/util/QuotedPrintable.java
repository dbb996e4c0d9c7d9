package com.elrorio.inet.util;

import java.io.ByteArrayOutputStream;

/**
 * The quoted-printable content transfer encoding of RFC 2045.
 * Every byte other than the printable ASCII characters is written as <code>=XX</code>,
 * line breaks of the data included, and lines are kept to 76 characters with soft breaks.
 */
public class QuotedPrintable implements Codec {
    private static final int MAX_LINE = 76;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Escapes every byte that is not printable ASCII, plus '='; a space or tab is kept as is
     * unless it is the last byte.
     */
    public char[] encode(byte[] data) {
        // Only the initial capacity, a guess between all-literal and all-escaped output; the
        // builder grows as needed.
        StringBuilder out = new StringBuilder(data.length * 3 / 2);
        int lineLength = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            boolean blank = b == ' ' || b == '\t';
            // A space or tab that ends the data is escaped, so the encoded text never ends in a
            // blank.
            boolean literal = (b >= 33 && b <= 126 && b != '=') || (blank && i < data.length - 1);
            int width = literal ? 1 : 3;
            // a space or tab must not end a line: the next character, even an escaped one, must fit after it
            int room = literal && blank ? 4 : width;
            // One column is kept for the '=' of a soft break, so lines are at most 75 characters
            // plus '='. With 73 characters written, an escape (3) gives 76 > 75, so the break
            // comes first.
            if (lineLength + room > MAX_LINE - 1) {
                out.append("=\r\n");
                lineLength = 0;
            }
            if (literal) {
                out.append((char) b);
            } else {
                out.append('=').append(HEX[b >> 4]).append(HEX[b & 0x0F]);
            }
            lineLength += width;
        }
        char[] result = new char[out.length()];
        out.getChars(0, out.length(), result, 0);
        return result;
    }

    public byte[] decode(char[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            if (c != '=') {
                // ByteArrayOutputStream keeps only the low eight bits of each char.
                out.write(c);
            } else if (i + 1 < data.length && data[i + 1] == '\n') {
                i++;
            } else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                i += 2;
            } else {
                // An escape needs two hex digits after '='. Character.digit accepts lowercase
                // digits as well.
                int high = i + 2 < data.length ? Character.digit(data[i + 1], 16) : -1;
                int low = high < 0 ? -1 : Character.digit(data[i + 2], 16);
                if (low < 0) {
                    throw new Exception("Invalid quoted-printable escape at " + i);
                }
                out.write((high << 4) | low);
                i += 2;
            }
        }
        return out.toByteArray();
    }
}
