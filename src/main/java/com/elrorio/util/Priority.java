/*
 * Defines four fixed priority levels, INFO, WARNING, ERROR and OFF, ranked 1 to 4 in that order,
 * whose names are read from a string table built in the static block. Hashing and ordering use
 * only the rank. equals is not overridden, so two instances are equal only when they are the same
 * object, even if their ranks match.
 */
package com.elrorio.util;

public final class Priority implements Comparable {
    public static final Priority INFO;
    public static final Priority WARNING;
    public static final Priority ERROR;
    public static final Priority OFF;
    private String name;
    private int rank;
    private static final String[] strings;

    static {
        String[] values = new String[4];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "G{\u001d:\u001b".charAt(i % 5));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "G{\u001d:\u001b".charAt(i % 5));
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "G{\u001d:\u001b".charAt(i % 5));
        }
        values[2] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "G{\u001d:\u001b".charAt(i % 5));
        }
        values[3] = new String(chars).intern();
        strings = values;

        // These must come after strings is assigned, since each constant's name is read from that
        // array.
        INFO = new Priority(strings[3], 1);
        WARNING = new Priority(strings[1], 2);
        ERROR = new Priority(strings[0], 3);
        OFF = new Priority(strings[2], 4);
    }

    protected Priority(String name, int rank) {
        Checks.checkNotNull(name);
        this.name = name;
        this.rank = rank;
    }

    public String getName() {
        return this.name;
    }

    public int getRank() {
        return this.rank;
    }

    public int hashCode() {
        return this.rank;
    }

    public String toString() {
        return this.name;
    }

    /**
     * A non-Priority argument throws ClassCastException at the cast. For example,
     * WARNING.compareTo(ERROR) compares rank 2 with rank 3 and returns -1.
     */
    public int compareTo(Object o) {
        Priority other = (Priority) o;
        return this.rank > other.rank ? 1 : (this.rank < other.rank ? -1 : 0);
    }
}
