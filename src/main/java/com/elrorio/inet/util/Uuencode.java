package com.elrorio.inet.util;

/**
 * The uuencode character coding: every three bytes become four characters from
 * <code>'!'</code> to <code>'_'</code>, with <code>'`'</code> for zero. A last group of one or two
 * bytes gives two or three characters. The text is one run of characters that the caller may
 * break into lines; line breaks are skipped when decoding.
 */
public class Uuencode implements Codec {

    public char[] encode(byte[] data) {
        // Rounds 4n/3 up: 1 byte gives 2 characters, 2 give 3, 3 give 4, and 5 bytes give (20 + 2)
        // / 3 = 7.
        char[] out = new char[(data.length * 4 + 2) / 3];
        int outIndex = 0;
        for (int i = 0; i < data.length; i += 3) {
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xFF;
            }
            // A last group of one or two bytes writes only the two or three characters that the
            // length above leaves room for.
            int chars = Math.min(4, out.length - outIndex);
            for (int k = 0; k < chars; k++) {
                out[outIndex++] = toChar((bits >> (18 - 6 * k)) & 0x3F);
            }
        }
        return out;
    }

    public byte[] decode(char[] data) throws Exception {
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (isCode(data[i])) {
                count++;
            } else if (data[i] != '\r' && data[i] != '\n') {
                throw new Exception("Invalid uuencode character at " + i);
            }
        }
        // A group of a single character holds 6 bits, less than a byte.
        if (count % 4 == 1) {
            throw new Exception("Truncated uuencode data");
        }
        // 4 characters give 3 bytes; a last group of 2 or 3 characters gives 1 or 2 bytes.
        byte[] out = new byte[count * 3 / 4];
        int bits = 0;
        int held = 0;
        int outIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (isCode(data[i])) {
                // Both ' ' and '`' give 0 after the mask. Bits shifted out of the int are never
                // read again, because only the last held + 8 bits are used.
                bits = (bits << 6) | ((data[i] - ' ') & 0x3F);
                held += 6;
                if (held >= 8) {
                    held -= 8;
                    // Fewer than 8 bits left over at the end are padding and are dropped.
                    out[outIndex++] = (byte) (bits >> held);
                }
            }
        }
        return out;
    }

    private static char toChar(int value) {
        // Zero becomes '`', not a space, so the output never contains blanks.
        return value == 0 ? '`' : (char) (value + ' ');
    }

    private static boolean isCode(char c) {
        return c >= ' ' && c <= '`';
    }
}
