/*
 * Reads and writes SSH uint32 values as four big-endian bytes. Reading masks the result into a
 * non-negative long, and writing keeps only the low 32 bits of the value given.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH <code>uint32</code>: four octets, most significant first.
 */
public final class SshUint32 {

    public static final int LENGTH = 4;

    public static final long MAX_VALUE = 0xFFFFFFFFL;

    private SshUint32() {
    }

    public static long readValue(InputStream in) throws IOException {
        // Masking widens the signed int to unsigned. Bytes FF FF FF FF give int -1, and -1 &
        // 0xFFFFFFFF is 4294967295.
        return readIntFrom(in) & MAX_VALUE;
    }

    public static long readLongFrom(InputStream in) throws IOException {
        return readValue(in);
    }

    /**
     * Reads a value into an <code>int</code>; values above
     * <code>Integer.MAX_VALUE</code> come out negative.
     */
    public static int readIntFrom(InputStream in) throws IOException {
        byte[] b = new byte[LENGTH];
        // Throws if fewer than four bytes remain rather than returning a partial value.
        IoUtils.readFully(b, 0, LENGTH, in);
        return BigEndianCodec.INSTANCE.readInt(b, 0);
    }

    public static void writeValue(long n, OutputStream out) throws IOException {
        byte[] b = new byte[LENGTH];
        store(n, b, 0);
        out.write(b);
    }

    public static void writeLongTo(long n, OutputStream out) throws IOException {
        writeValue(n, out);
    }

    public static void writeIntTo(int n, OutputStream out) throws IOException {
        // The int widens to long with sign extension, but store keeps only the low 32 bits, so -1
        // is written as FF FF FF FF.
        writeValue(n, out);
    }

    /**
     * Stores the low 32 bits of a value into a buffer.
     */
    public static void store(long n, byte[] buffer, int offset) {
        // The cast drops the high 32 bits; for example 0x100000001 is stored as 00 00 00 01.
        BigEndianCodec.INSTANCE.writeInt((int) n, buffer, offset);
    }

}
