/*
 * Reads and writes length-prefixed byte strings, a 32-bit unsigned length followed by that many
 * raw bytes, with overloads that convert to and from text through a named encoding.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SshString {

    private static final int CHUNK_SIZE = 8192;

    public static byte[] readValue(InputStream in) throws IOException {
        long length = SshUint32.readValue(in);
        // The length is unsigned on the wire, so values above Integer.MAX_VALUE cannot size a Java
        // array and are rejected before any allocation.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid string length: " + length);
        }
        int len = (int) length;
        // Strings up to CHUNK_SIZE are read into an exactly sized array in one step, and longer
        // ones go through readChunked.
        if (len <= CHUNK_SIZE) {
            byte[] b = new byte[len];
            IoUtils.readFully(b, 0, b.length, in);
            return b;
        }
        return readChunked(len, in);
    }

    /**
     * Memory grows only as bytes arrive instead of being allocated at the full declared length up
     * front; for len 20000 it reads chunks of 8192, 8192 and 3616.
     */
    private static byte[] readChunked(int len, InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(CHUNK_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            IoUtils.readFully(chunk, 0, n, in);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    public static String readValue(InputStream in, String enc) throws IOException {
        return ByteStrings.toString(readValue(in), enc);
    }

    public static void writeValue(byte[] b, OutputStream out) throws IOException {
        writeValue(b, 0, b.length, out);
    }

    public static void writeValue(byte[] b, int off, int len, OutputStream out) throws IOException {
        // The prefix records len rather than b.length, so only the slice starting at off is
        // counted and written.
        SshUint32.writeValue(len, out);
        out.write(b, off, len);
    }

    public static void writeValue(String s, String enc, OutputStream out) throws IOException {
        writeValue(ByteStrings.toBytes(s, enc), out);
    }

}
