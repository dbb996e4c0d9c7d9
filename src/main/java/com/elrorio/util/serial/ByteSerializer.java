/*
 * Serializes a single byte as one raw octet. writeByte relies on OutputStream.write(int) keeping
 * the low 8 bits, and readByte narrows the unsigned value from IoUtils back to a signed byte.
 */
package com.elrorio.util.serial;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteSerializer implements Serializer<Byte> {

    public static int guardCount;

    /**
     * The Byte is unboxed on the call to writeByte, so a null value throws NullPointerException.
     */
    public void write(Byte value, OutputStream outputStream) throws IOException {
        writeByte(value, outputStream);
    }

    public Byte read(InputStream inputStream) throws IOException {
        return readByte(inputStream);
    }

    public static void writeByte(byte value, OutputStream outputStream) throws IOException {
        outputStream.write(value);
    }

    public static byte readByte(InputStream inputStream) throws IOException {
        // The cast reinterprets 128..255 as negative. For example, 200 becomes -56, which
        // writeByte would turn back into the same octet.
        return (byte) IoUtils.readUnsignedByte(inputStream);
    }
}
