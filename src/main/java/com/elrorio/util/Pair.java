/*
 * Holds two values, possibly of different types, that can be reached through the public fields or
 * through the getters and setters, which act on the same state. ofSame puts one object in both
 * slots. toString joins both values with two fixed strings from the static table and a closing
 * brace.
 */
package com.elrorio.util;

/**
 * This class represents two elements that are somehow related.
 * For easy direct access, the first and second objects are public.
 *
 */

public final class Pair<F, S> {
    public F first;
    public S second;

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<F, S>(first, second);
    }

    /**
     * Both fields refer to one object, so a change made through first also shows through second.
     */
    public static <F> Pair<F, F> ofSame(F objects) {
        return of(objects, objects);
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public Pair() {
        this(null, null);
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    public String toString() {
        // String concatenation prints a null field as "null" rather than throwing.
        return strings[0] + this.first + strings[1] + this.second + '}';
    }

    private static final String[] strings;

    static {
        // Each table entry is built by XORing every character with a five-character key, cycling
        // through the key by index modulo 5.
        String[] values = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "\u0019@h9b".charAt(i % 5));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "\u0019@h9b".charAt(i % 5));
        }
        values[1] = new String(chars).intern();
        strings = values;
    }
}
