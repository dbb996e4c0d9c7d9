/*
 * Serializes a byte array as a 4-byte length prefix, written in a chosen byte order through
 * IntegerSerializer, followed by the raw bytes, and reads that format back. Static helpers default
 * to BigEndianCodec and have LittleEndian variants; instance methods use the order given at
 * construction. Reading rejects a negative prefix. Above a threshold it gathers the bytes chunk by
 * chunk, so memory grows with the data actually read rather than being allocated from the prefix
 * alone.
 */
package com.elrorio.util.serial;

import com.elrorio.util.ByteArrayConverter;
import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoUtils;
import com.elrorio.util.LittleEndianCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArraySerializer implements Serializer<byte[]> {

    /**
     * Lengths up to this are read into one array of exact size; longer ones are gathered in chunks
     * of this size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private final ByteArrayConverter byteOrder;

    public ByteArraySerializer(ByteArrayConverter byteOrder) {
        this.byteOrder = byteOrder;
    }

    public void write(byte[] value, OutputStream outputStream) throws IOException {
        writeBytes(value, byteOrder, outputStream);
    }

    public byte[] read(InputStream inputStream) throws IOException {
        return readBytes(byteOrder, inputStream);
    }

    /**
     * The prefix is length, not bytes.length, so it always describes exactly the slice written.
     * Example: offset 2 and length 3 on a 10-byte array writes prefix 3 followed by bytes 2, 3 and
     * 4.
     */
    public static void writeBytes(byte[] bytes, int offset, int length, ByteArrayConverter byteOrder, OutputStream outputStream) throws IOException {
        IntegerSerializer.writeInt(length, byteOrder, outputStream);
        outputStream.write(bytes, offset, length);
    }

    public static void writeBytes(byte[] bytes, ByteArrayConverter byteOrder, OutputStream outputStream) throws IOException {
        // A null array throws NullPointerException when bytes.length is read, before anything is
        // written.
        writeBytes(bytes, 0, bytes.length, byteOrder, outputStream);
    }

    public static void writeBytes(byte[] bytes, int offset, int length, OutputStream outputStream) throws IOException {
        writeBytes(bytes, offset, length, BigEndianCodec.INSTANCE, outputStream);
    }

    public static void writeBytes(byte[] bytes, OutputStream outputStream) throws IOException {
        writeBytes(bytes, 0, bytes.length, outputStream);
    }

    public static void writeBytesLittleEndian(byte[] bytes, int offset, int length, OutputStream outputStream) throws IOException {
        writeBytes(bytes, offset, length, LittleEndianCodec.INSTANCE, outputStream);
    }

    public static void writeBytesLittleEndian(byte[] bytes, OutputStream outputStream) throws IOException {
        writeBytesLittleEndian(bytes, 0, bytes.length, outputStream);
    }

    /**
     * The reader must use the same byte order as the writer, since the stream does not record it.
     */
    public static byte[] readBytes(ByteArrayConverter byteOrder, InputStream inputStream) throws IOException {
        int length = IntegerSerializer.readInt(byteOrder, inputStream);
        // A corrupt prefix such as 0xFFFFFFFF reads as -1 in either byte order and is rejected
        // here, before any allocation.
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // A zero length also takes this branch, with an empty array.
        if (length <= READ_CHUNK_SIZE) {
            return IoUtils.readFully(new byte[length], inputStream);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        int remaining = length;
        // Example: a length of 20000 reads chunks of 8192, 8192 and 3616 (20000 − 16384) before
        // the loop stops at 0.
        while (remaining > 0) {
            int chunk = Math.min(remaining, READ_CHUNK_SIZE);
            buffer.write(IoUtils.readFully(new byte[chunk], inputStream));
            remaining -= chunk;
        }
        return buffer.toByteArray();
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        return readBytes(BigEndianCodec.INSTANCE, inputStream);
    }

    public static byte[] readBytesLittleEndian(InputStream inputStream) throws IOException {
        return readBytes(LittleEndianCodec.INSTANCE, inputStream);
    }
}
