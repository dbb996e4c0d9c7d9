/*
 * Encodes and decodes a signed 64-bit integer as eight big-endian bytes through one shared
 * BigEndianCodec. Static readValue and writeValue work on raw longs, while the immutable instance
 * form adds value equality, hashing and ordering by numeric value.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.ByteArrayConverter;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshInt64 implements Comparable {

    /**
     * These limits equal Long.MIN_VALUE and Long.MAX_VALUE, so any long fits without a range
     * check.
     */
    public static final long MIN_VALUE = -9_223_372_036_854_775_808L;
    public static final long MAX_VALUE = 9_223_372_036_854_775_807L;

    public static final int LENGTH = 8;

    private final long value;

    private static final ByteArrayConverter codec = new BigEndianCodec();

    public static long readValue(InputStream in) throws IOException {
        // Exactly LENGTH bytes are requested from the stream into a buffer local to the call, and
        // the codec then decodes them starting at offset 0.
        byte[] b = new byte[LENGTH];
        IoUtils.readFully(b, 0, b.length, in);
        return codec.readLong(b, 0);
    }

    public static SshInt64 readFrom(InputStream in) throws IOException {
        return new SshInt64(readValue(in));
    }

    public static void writeValue(long n, OutputStream out) throws IOException {
        byte[] b = new byte[LENGTH];
        // Big-endian order puts the most significant byte first, so 1L is written as seven zero
        // bytes followed by 0x01.
        codec.writeLong(n, b, 0);
        out.write(b);
    }

    public SshInt64(long value) {
        this.value = value;
    }

    public long getLongValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else {
            if (!(o instanceof SshInt64)) {
                return false;
            } else {
                final SshInt64 sshInt64 = (SshInt64) o;
                return value == sshInt64.value;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mixing Long.hashCode uses; for value 1L
        // << 32 the result is 1.
        return (int) (value ^ (value >>> 32));
    }

    public int compareTo(Object obj) {
        // The cast throws ClassCastException for anything other than an SshInt64, and explicit
        // comparisons avoid the overflow that subtracting two longs could cause.
        SshInt64 sshInt64 = (SshInt64) obj;
        if (value < sshInt64.value) return -1;
        if (value > sshInt64.value) return 1;
        return 0;
    }

    public void writeTo(OutputStream out) throws IOException {
        writeValue(value, out);
    }

}
