/*
 * Models a name list carried as a length-prefixed string whose text is split into names. Lists
 * decoded by readFrom keep the exact received bytes, so writeTo re-emits them unchanged, while
 * lists built from a String array are re-encoded from their names. Equality, hashing and ordering
 * depend on the names alone and never on the stored bytes. getFirstCommonNameFrom picks the first
 * name of this list that also appears in another list, so the receiver's order sets the
 * preference.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class SshNameList implements Comparable {

    private static final String separator = "";
    private static final String delimiter = "";

    /**
     * Null when the list was built from names; otherwise it holds the bytes exactly as read, for
     * use by writeTo.
     */
    private final byte[] rawBytes;
    private String[] names;

    private static final String[] strings = new String[]{
            "",
            "",
            ""
    }.clone();

    public static byte[] readValue(InputStream in) throws IOException {
        return SshString.readValue(in);
    }

    public static void writeValue(byte[] b, OutputStream out) throws IOException {
        SshString.writeValue(b, out);
    }

    public static byte[] toByteArray(String[] s) {
        // Puts the separator before every name except the first, so three names give name,
        // separator, name, separator, name with nothing trailing.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(s[i]);
        }
        return ByteStrings.toBytes(sb.toString(), strings[2]);
    }

    public static String[] toStringArray(byte[] b) {
        return ByteStrings.split(toString(b), delimiter, false);
    }

    public static String toString(byte[] b) {
        return ByteStrings.toString(b, strings[2]);
    }

    public static String[] readNamesFrom(InputStream in) throws IOException {
        byte[] raw = SshString.readValue(in);
        // Decodes with the charset named by strings[1]. StringTokenizer never yields empty tokens,
        // so an empty payload produces a zero-length array.
        String toks = new String(raw, strings[1]);
        StringTokenizer st = new StringTokenizer(toks, delimiter);
        String[] s = new String[st.countTokens()];
        for (int i = 0; i < s.length; i++) {
            s[i] = st.nextToken();
        }
        return s;
    }

    public static SshNameList readFrom(InputStream in) throws IOException {
        byte[] raw = SshString.readValue(in);
        StringTokenizer st = new StringTokenizer(new String(raw, strings[1]), delimiter);
        // countTokens sizes the array up front, and the loop then calls nextToken exactly that
        // many times.
        String[] s = new String[st.countTokens()];
        for (int i = 0; i < s.length; i++) {
            s[i] = st.nextToken();
        }
        // Keeping raw lets a later writeTo echo the received bytes rather than a rebuilt encoding.
        return new SshNameList(s, raw);
    }

    public static void writeNamesTo(String[] names, OutputStream out) throws IOException {
        Checks.requireNonNull(names);
        Checks.requireNonNull(out);
        // Wraps the array in a temporary list only to reuse toString for joining, then writes the
        // encoded bytes with their length prefix through SshString.
        SshString.writeValue(new SshNameList(names).toString().getBytes(strings[1]), out);
    }

    public SshNameList(String[] names) {
        this(names, null);
    }

    private SshNameList(String[] names, byte[] rawBytes) {
        Checks.requireNonNull(names);
        this.rawBytes = rawBytes;
        this.names = names;
    }

    public String[] getNames() {
        // Returns a copy, so callers who edit the result cannot change this list's names.
        return names.clone();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            if (i < names.length - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else {
            if (!(o instanceof SshNameList)) {
                return false;
            } else {
                final SshNameList sshNameList = (SshNameList) o;
                return Arrays.equals(names, sshNameList.names);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < names.length; i++) {
            // Folds each name's hash in order with multiplier 39; for names "a" and "b", 97
            // becomes 39 * 97 + 98 = 3881, so order matters here just as it does for
            // Arrays.equals.
            result = 39 * result + names[i].hashCode();
        }
        return result;
    }

    public int compareTo(Object o) {
        SshNameList anotherNameList = (SshNameList) o;
        String thisString = toString();
        String otherString = anotherNameList.toString();
        // Orders lists by comparing their joined text lexicographically, not name by name.
        return thisString.compareTo(otherString);
    }

    public void writeTo(OutputStream out) throws IOException {
        Checks.requireNonNull(out);
        // Lists read from a stream are written back with their original bytes
        if (rawBytes != null) {
            SshString.writeValue(rawBytes, out);
        } else {
            writeNamesTo(names, out);
        }
    }

    public String getFirstCommonNameFrom(SshNameList otherList) {
        // Wrapping the other array as a List allows contains lookups, each a linear scan that uses
        // equals.
        List oList = Arrays.asList(otherList.names);
        for (int i = 0; i < names.length; i++) {
            // This list's order wins: if this list is x, y and the other is y, x, the result is x.
            if (oList.contains(names[i])) {
                return names[i];
            }
        }

        // When no name is shared, the method ends in NoSuchElementException and never returns
        // null.
        throw new NoSuchElementException(strings[0]);
    }

}
