/*
 * Converts bytes to characters of a 64-symbol alphabet and back. `encode` packs each group of
 * three bytes into 24 bits, emits four symbols with padding where bytes are missing, and inserts
 * CR LF after every `lineLength` characters. `decode` skips every character outside the lookup
 * table, then feeds 6-bit values into a bit buffer, emitting a byte whenever eight bits are
 * pending. Both methods read `TimedSocket.state`, and the behaviour described holds when it is 0.
 * The static tables are built once at class load.
 */
package com.elrorio.inet.util;

public class Base64 implements Codec {

    /**
     * Counted in output characters. `lineChars` grows by 4 and is compared with `==`, so only
     * multiples of 4 trigger breaks: 72 means 18 groups per line, and a value such as 70 never
     * matches, so no breaks are written.
     */
    int lineLength = 72;
    private static char[] alphabet;
    private static byte[] decodeTable;
    private static final String[] messages = new String[]{xorString(xorChars("")), xorString(xorChars(""))};

    public char[] encode(byte[] in) {
        int state = TimedSocket.state;
        // The capacity allows 4 symbols plus a possible CR LF per 3-byte group, i.e. 6 characters
        // each; for example, 4 input bytes reserve (6/3)*6 = 12. The excess is trimmed at the end.
        char[] out = new char[((in.length + 2) / 3) * 6];
        int lineChars = 0;
        int op = 0;
        int ip = 0;
        int next;

        while (true) {
            if (ip < in.length) {
                int hasThird = 0;
                int hasSecond = 0;
                // Masking with 255 stops sign extension of negative bytes. After the later `<<= 8`
                // the group fills bits 23..0.
                int bits = (255 & in[ip]) << 8;
                next = ip + 1;
                if (state != 0) {
                    break;
                }

                int length = in.length;
                if (state == 0) {
                    // A missing second byte leaves zeros in its 8 bits; `hasSecond` and `hasThird`
                    // record which bytes were real so padding can be chosen.
                    if (next < length) {
                        bits |= 255 & in[ip + 1];
                        hasSecond = 1;
                    }
                    bits <<= 8;
                    next = ip + 2;
                    length = in.length;
                }

                if (state == 0) {
                    if (next < length) {
                        bits |= 255 & in[ip + 2];
                        hasThird = 1;
                    }
                } else {
                    bits = next | length;
                    hasThird = 1;
                }

                // index 64 is the padding character
                int index = hasThird;
                if (state == 0) {
                    // Example: the single byte 0x4D builds bits 0x4D0000. The last two indices
                    // become 64 (padding), and the first two come out as (0x4D0>>6)&63 = 19 and
                    // 0x4D0&63 = 16.
                    index = index != 0 ? bits & 63 : 64;
                }
                out[op + 3] = alphabet[index];
                bits >>= 6;

                index = hasSecond;
                if (state == 0) {
                    index = index != 0 ? bits & 63 : 64;
                }
                out[op + 2] = alphabet[index];
                bits >>= 6;
                out[op + 1] = alphabet[bits & 63];
                out[op + 0] = alphabet[(bits >> 6) & 63];
                lineChars += 4;

                if (state == 0) {
                    // The break goes after the group that fills the line, so `op` skips two extra
                    // slots and the count restarts.
                    if (lineChars == lineLength) {
                        out[op + 4] = '\r';
                        out[op + 5] = '\n';
                        op += 2;
                        lineChars = 0;
                    }

                    ip += 3;
                    op += 4;
                }

                if (state == 0) {
                    continue;
                }
            }

            // On exit `op` is the number of characters actually written, and it sizes the trimmed
            // result.
            next = op;
            break;
        }

        char[] result = new char[next];
        System.arraycopy(out, 0, result, 0, op);
        return result;
    }

    public byte[] decode(char[] in) {
        int state = TimedSocket.state;
        // The first pass shrinks the count for every character above 255 or mapped to -1; this
        // includes CR, LF and padding, none of which the table maps.
        int validLength = in.length;
        int pos = 0;

        // count the characters that belong to the alphabet
        while (true) {
            if (pos < in.length) {
                if (state == 0) {
                    if (in[pos] > 255) {
                        --validLength;
                    } else if (decodeTable[in[pos]] < 0) {
                        --validLength;
                    }
                }

                ++pos;
                if (state == 0) {
                    continue;
                }
            }

            break;
        }

        // Each 4 valid symbols give 3 bytes, a remainder of 3 adds 2 bytes, 2 adds 1, and 1 adds
        // none. For example, 6 valid symbols give 3 + 1 = 4 bytes.
        int remainder = validLength % 4;
        int outLength = (validLength / 4) * 3;
        if (state == 0) {
            if (remainder == 3) {
                outLength += 2;
            }

            if (remainder == 2) {
                ++outLength;
            }
        } else if (remainder == 3) {
            ++outLength;
        }

        byte[] out = new byte[outLength];
        int bits = 0;
        int buffer = 0;
        int outPos = 0;
        pos = 0;

        while (true) {
            if (pos < in.length) {
                int byteValue = in[pos];
                if (state == 0) {
                    byteValue = in[pos] > 255 ? -1 : decodeTable[in[pos]];
                }

                if (state == 0) {
                    if (byteValue >= 0) {
                        // `bits` counts the pending bits; only the top 8 pending bits are emitted,
                        // and older bits shifted past bit 31 are irrelevant because of the `&
                        // 255`.
                        buffer = (buffer << 6) | byteValue;
                        bits += 6;
                        if (bits >= 8) {
                            bits -= 8;
                            out[outPos++] = (byte) ((buffer >> bits) & 255);
                        }
                    }

                    ++pos;
                }

                if (state == 0) {
                    continue;
                }
            }

            break;
        }

        // Consistency check between the bytes produced and the size computed in the first pass; a
        // mismatch raises an `Error` naming both counts.
        if (outPos != out.length) {
            throw new Error(messages[0] + outPos + messages[1] + out.length + "");
        }

        return out;
    }

    public void setLineLength(int length) {
        lineLength = length;
    }

    public int getLineLength() {
        return lineLength;
    }


    static {
        alphabet = xorString(xorChars("")).toCharArray();
        decodeTable = new byte[256];

        for (int i = 0; i < 256; ++i) {
            decodeTable[i] = -1;
        }

        // Table layout: 'A'..'Z' map to 0..25, 'a'..'z' to 26..51, '0'..'9' to 52..61, '+' (43) to
        // 62 and '/' (47) to 63; every other byte value stays -1.
        for (int i = 65; i <= 90; ++i) {
            decodeTable[i] = (byte) (i - 65);
        }

        for (int i = 97; i <= 122; ++i) {
            decodeTable[i] = (byte) (26 + i - 97);
        }

        for (int i = 48; i <= 57; ++i) {
            decodeTable[i] = (byte) (52 + i - 48);
        }

        decodeTable[43] = 62;
        decodeTable[47] = 63;
    }

    /**
     * Only arrays shorter than two characters are changed, by flipping the first character with
     * 'M'; longer arrays pass through unchanged.
     */
    private static char[] xorChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] ^= 'M';
        }
        return charArray;
    }


    /**
     * XORs the array in place with a repeating five-key cycle, then returns the interned string.
     */
    private static String xorString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
