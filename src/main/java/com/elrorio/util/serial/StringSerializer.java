/*
 * Serializes strings by encoding them with a named charset and writing the bytes through
 * ByteArraySerializer as a length-prefixed array, so the prefix counts encoded bytes, not
 * characters. Reading reverses this: it reads the byte array with the same prefix order, then
 * decodes it with the charset. The stream records neither the byte order nor the charset, so
 * writer and reader must agree on both.
 */
package com.elrorio.util.serial;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.ByteArrayConverter;
import com.elrorio.util.ByteStrings;
import com.elrorio.util.LittleEndianCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringSerializer implements Serializer<String> {

    private final ByteArrayConverter byteOrder;
    /**
     * Kept as a name and passed to ByteStrings on every write and read.
     */
    private final String charset;

    public StringSerializer(ByteArrayConverter byteOrder, String charset) {
        this.byteOrder = byteOrder;
        this.charset = charset;
    }

    public void write(String value, OutputStream outputStream) throws IOException {
        writeString(value, byteOrder, charset, outputStream);
    }

    public String read(InputStream inputStream) throws IOException {
        return readString(byteOrder, charset, inputStream);
    }

    public static void writeString(String value, ByteArrayConverter byteOrder, String charset, OutputStream outputStream) throws IOException {
        // Example: "é" in UTF-8 encodes to two bytes, so the prefix is 2 while value.length() is
        // 1.
        ByteArraySerializer.writeBytes(ByteStrings.toBytes(value, charset), byteOrder, outputStream);
    }

    public static void writeString(String value, String charset, OutputStream outputStream) throws IOException {
        writeString(value, BigEndianCodec.INSTANCE, charset, outputStream);
    }

    public static void writeStringLittleEndian(String value, String charset, OutputStream outputStream) throws IOException {
        writeString(value, LittleEndianCodec.INSTANCE, charset, outputStream);
    }

    public static String readString(ByteArrayConverter byteOrder, String charset, InputStream inputStream) throws IOException {
        // The length checks and chunked reading of ByteArraySerializer.readBytes apply here before
        // any decoding happens.
        return ByteStrings.fromBytes(ByteArraySerializer.readBytes(byteOrder, inputStream), charset);
    }

    public static String readString(String charset, InputStream inputStream) throws IOException {
        return readString(BigEndianCodec.INSTANCE, charset, inputStream);
    }

    public static String readStringLittleEndian(String charset, InputStream inputStream) throws IOException {
        return readString(LittleEndianCodec.INSTANCE, charset, inputStream);
    }
}
