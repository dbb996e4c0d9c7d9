package com.elrorio.util;

import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * String helpers: conversion between strings and bytes in a named charset, splitting and trimming.
 * An unknown or blank charset name is reported as an unchecked exception, as by {@link Charset#forName(String)}.
 */
public final class ByteStrings {

    /**
     * Shared state flag; callers work normally while it is false.
     */
    public static boolean flag;

    private ByteStrings() {
    }

    /**
     * Tells whether the string holds at least one character.
     *
     * @param s the string, may be <code>null</code>.
     * @return true if <code>s</code> is neither null nor empty.
     */
    public static boolean isNotEmpty(String s) {
        // A string of only whitespace counts as not empty.
        return s != null && s.length() > 0;
    }

    /**
     * Encodes the string in the named charset.
     *
     * @param s       the string.
     * @param charset the charset name.
     * @return the encoded bytes.
     */
    public static byte[] toBytes(String s, String charset) {
        // Characters the charset cannot map are written as its replacement bytes; no exception is
        // thrown for them.
        return s.getBytes(Charset.forName(charset));
    }

    /**
     * Decodes the bytes in the named charset.
     *
     * @param b       the bytes.
     * @param charset the charset name.
     * @return the decoded string.
     */
    public static String toString(byte[] b, String charset) {
        // Same result as fromBytes. Malformed input is replaced, not reported.
        return decode(b, 0, b.length, charset);
    }

    /**
     * Decodes the bytes in the named charset.
     *
     * @param b       the bytes.
     * @param charset the charset name.
     * @return the decoded string.
     */
    public static String fromBytes(byte[] b, String charset) {
        return decode(b, 0, b.length, charset);
    }

    /**
     * Decodes a slice of the bytes in the named charset.
     *
     * @param b       the bytes.
     * @param offset  index of the first byte.
     * @param length  number of bytes.
     * @param charset the charset name.
     * @return the decoded string.
     */
    public static String decode(byte[] b, int offset, int length, String charset) {
        // An offset or length outside the array throws IndexOutOfBoundsException.
        return new String(b, offset, length, Charset.forName(charset));
    }

    /**
     * Splits the string into tokens, as {@link StringTokenizer} does.
     *
     * @param s            the string.
     * @param delims       the delimiter characters.
     * @param returnDelims whether each delimiter is returned as a token too.
     * @return the tokens.
     */
    public static String[] split(String s, String delims, boolean returnDelims) {
        StringTokenizer st = new StringTokenizer(s, delims, returnDelims);
        // The tokenizer is counted first to size the array, then read. Empty text between
        // delimiters gives no token: "a,,b" gives "a" and "b".
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        return tokens;
    }

    /**
     * Removes the prefix and the suffix from the string when it has both.
     *
     * @param s      the string.
     * @param prefix the leading text to remove.
     * @param suffix the trailing text to remove.
     * @return the string without them, or <code>s</code> unchanged.
     */
    public static String unwrap(String s, String prefix, String suffix) {
        // The length check keeps an overlapping prefix and suffix from being removed: "aba" with
        // "ab" and "ba" stays unchanged.
        if (s.length() >= prefix.length() + suffix.length() && s.startsWith(prefix) && s.endsWith(suffix)) {
            return s.substring(prefix.length(), s.length() - suffix.length());
        }
        return s;
    }
}
