package com.elrorio.inet.util;

/**
 * Helpers of the yEnc encoding: line kinds, the character shifts and the keyword values
 * of the <code>=ybegin</code>, <code>=ypart</code> and <code>=yend</code> lines.
 */
public final class YEncUtil {

    private YEncUtil() {
    }

    public static boolean isHeader(char[] line) {
        // The trailing space keeps longer words from matching; a bare "=ybegin" with nothing after
        // it is not a header either.
        return startsWith(line, "=ybegin ");
    }

    public static boolean isTrailer(char[] line) {
        return startsWith(line, "=yend ");
    }

    public static boolean isPart(char[] line) {
        return startsWith(line, "=ypart ");
    }

    /**
     * @return the byte value of an encoded character: the character less 42, modulo 256
     */
    public static int YDecode(char c) {
        // For example '*' (42) gives 0, and a character below 42 wraps around: 0 gives 214.
        return (c - 42) & 0xFF;
    }

    /**
     * @return the encoded character of a byte value: the value plus 42, modulo 256
     */
    public static char YEncode(char c) {
        // Takes a byte value despite the char type; 214 gives (214 + 42) & 0xFF = 0.
        return (char) ((c + 42) & 0xFF);
    }

    /**
     * Tells whether an encoded character must be escaped: NUL, LF, CR and '=' always,
     * TAB and space at the start or end of a line, and '.' at the start of a line.
     *
     * @param c the encoded character
     * @param linelen the number of characters already on the line
     * @param max the line length
     */
    public static boolean YShouldEscape(char c, int linelen, int max) {
        switch (c) {
            case 0:
            case '\n':
            case '\r':
            case '=':
                return true;
            case '\t':
            case ' ':
                // The last column counts as the end of the line: with max 128, a linelen of 127
                // escapes.
                return linelen == 0 || linelen >= max - 1;
            case '.':
                return linelen == 0;
            default:
                return false;
        }
    }

    /**
     * @return the character written after '=' for an escaped character: the character plus 64, modulo 256
     */
    public static char YEscape(char c) {
        // For example NUL gives '@' (64) and '=' (61) gives '}' (125).
        return (char) ((c + 64) & 0xFF);
    }

    private static boolean startsWith(char[] line, String prefix) {
        return new String(line).startsWith(prefix);
    }

    /**
     * Returns the value of <code>key=value</code> on a yEnc keyword line, or null if absent.
     * The value ends at the next space, except that of <code>name</code>, which runs to the end of the line.
     */
    static String value(char[] line, String key) {
        String s = new String(line);
        // The leading space keeps a key from matching inside a longer one: " crc32=" does not
        // match " pcrc32=".
        int start = s.indexOf(' ' + key + '=');
        if (start < 0) {
            return null;
        }
        // Skips the space, the key and '='; for "size" that is 6 characters.
        start += key.length() + 2;
        if (key.equals("name")) {
            // A name may hold spaces, so it runs to the end of the line.
            return s.substring(start).trim();
        }
        int end = s.indexOf(' ', start);
        // "key=" followed by a space gives an empty value, which the number parsers reject.
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /**
     * Returns the decimal value of a keyword, -1 if absent.
     */
    static long number(char[] line, String key) throws Exception {
        String v = value(line, key);
        try {
            // An empty or non-numeric value becomes a checked Exception that names the key.
            return v == null ? -1 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Exception("Invalid yEnc " + key + " value: " + v);
        }
    }

    /**
     * Returns the hexadecimal value of a keyword, -1 if absent.
     */
    static long hex(char[] line, String key) throws Exception {
        String v = value(line, key);
        try {
            return v == null ? -1 : Long.parseLong(v, 16);
        } catch (NumberFormatException e) {
            throw new Exception("Invalid yEnc " + key + " value: " + v);
        }
    }
}
