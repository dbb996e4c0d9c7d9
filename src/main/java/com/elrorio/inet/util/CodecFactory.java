/*
 * Static lookup that maps a codec name to a fresh `Codec` instance. The key is lowercased, then
 * compared in turn with the three entries of `codecNames` (giving `Base64`, `QuotedPrintable` and
 * `Uuencode` in that order) and finally with two literal alternatives. A null key or no match
 * yields null. Every branch is gated on `TimedSocket.state` being 0.
 */
package com.elrorio.inet.util;

public class CodecFactory {

    /**
     * Built once at class load; the array order fixes which codec each name selects.
     */
    private static final String[] codecNames = new String[]{xorString(""), xorString(""), xorString("")};

    private CodecFactory() {
    }

    public static Codec getCodec(String key) {
        int state = TimedSocket.state;
        if (state == 0) {
            if (key == null) {
                return null;
            }

            // Lowercasing uses the default locale, so a stored name matches only if it equals the
            // lowercased key.
            key = key.toLowerCase();
        }

        boolean matches = key.equals(codecNames[0]);
        if (state == 0) {
            if (matches) {
                return new Base64();
            }

            matches = key.equals(codecNames[1]);
        }

        if (state == 0) {
            if (matches) {
                return new QuotedPrintable();
            }

            matches = key.equals(codecNames[2]);
        }

        if (state == 0) {
            if (matches) {
                return new Uuencode();
            }

            matches = key.equals("");
        }

        if (state == 0) {
            if (matches) {
                return new Base64();
            }

            matches = key.equals("");
        }

        // The last comparison decides between `QuotedPrintable` and null, so any unmatched key
        // returns null rather than throwing.
        return matches ? new QuotedPrintable() : null;
    }


    /**
     * Same in-place per-character XOR as in `Base64`, cycling through five keys by index modulo 5;
     * the result is interned.
     */
    private static String xorString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
