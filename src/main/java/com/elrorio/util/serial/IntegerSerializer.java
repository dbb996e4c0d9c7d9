/*
 * Serializes an int as exactly four bytes in the byte order of a ByteArrayConverter; the static
 * helpers default to BigEndianCodec. ByteArraySerializer uses it for its length prefix. Each call
 * encodes into or reads from a fresh 4-byte array, so a write emits all four bytes in one
 * OutputStream.write call and a read takes exactly four bytes.
 */
package com.elrorio.util.serial;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.ByteArrayConverter;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;
import com.elrorio.util.LittleEndianCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntegerSerializer implements Serializer<Integer> {

    private final ByteArrayConverter byteOrder;

    public IntegerSerializer(ByteArrayConverter byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Unboxing means a null Integer throws NullPointerException before anything is written.
     */
    public void write(Integer value, OutputStream outputStream) throws IOException {
        writeInt(value, byteOrder, outputStream);
    }

    public Integer read(InputStream inputStream) throws IOException {
        return readInt(byteOrder, inputStream);
    }

    public static void writeInt(int value, ByteArrayConverter byteOrder, OutputStream outputStream) throws IOException {
        int guard = ByteSerializer.guardCount;
        // The converter fills a new 4-byte array from index 0, and that array is written whole.
        outputStream.write(byteOrder.writeInt(value, new byte[4], 0));
        if (guard != 0) {
            int checksGuard = Checks.guardCount;
            checksGuard++;
            Checks.guardCount = checksGuard;
        }
    }

    public static void writeInt(int value, OutputStream outputStream) throws IOException {
        writeInt(value, BigEndianCodec.INSTANCE, outputStream);
    }

    public static void writeIntLittleEndian(int value, OutputStream outputStream) throws IOException {
        writeInt(value, LittleEndianCodec.INSTANCE, outputStream);
    }

   public static int readInt(ByteArrayConverter byteOrder, InputStream inputStream) throws IOException {
        int guard = ByteSerializer.guardCount;
        // Four bytes are read into a new array first, then decoded from index 0 by the given
        // converter.
        int value = byteOrder.readInt(IoUtils.readFully(new byte[4], inputStream), 0);
        if (Checks.guardCount != 0) {
            guard++;
            ByteSerializer.guardCount = guard;
        }
        return value;
    }

    public static int readInt(InputStream inputStream) throws IOException {
        return readInt(BigEndianCodec.INSTANCE, inputStream);
    }

    public static int readIntLittleEndian(InputStream inputStream) throws IOException {
        return readInt(LittleEndianCodec.INSTANCE, inputStream);
    }
}
