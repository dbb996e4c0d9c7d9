/*
 * Writes an int in each byte order, a byte, a length-prefixed byte array and a string to one
 * stream and checks the leading bytes. It then reads them back in the same order with static and
 * instance readers and ends exactly at the end of the stream.
 */
package com.elrorio.util.serial;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.LittleEndianCodec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import org.junit.jupiter.api.Test;

class SerializersTest {

    @Test
    void valuesRoundTripInBothByteOrders() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IntegerSerializer(BigEndianCodec.INSTANCE).write(0x01020304, out);
        IntegerSerializer.writeIntLittleEndian(0x01020304, out);
        new ByteSerializer().write((byte) -7, out);
        new ByteArraySerializer(LittleEndianCodec.INSTANCE).write(new byte[] {9, 8, 7}, out);
        new StringSerializer(BigEndianCodec.INSTANCE, "UTF-8").write("gr\u00fc\u00df", out);
        byte[] bytes = out.toByteArray();
        // The first 13 bytes are big-endian 1 2 3 4, then little-endian 4 3 2 1, then -7, then the
        // array length 3 as little-endian 3 0 0 0.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 4, 3, 2, 1, -7, 3, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 13));

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(0x01020304, IntegerSerializer.readInt(in));
        assertEquals(0x01020304, new IntegerSerializer(LittleEndianCodec.INSTANCE).read(in));
        assertEquals((byte) -7, new ByteSerializer().read(in));
        assertArrayEquals(new byte[] {9, 8, 7}, ByteArraySerializer.readBytesLittleEndian(in));
        assertEquals("gr\u00fc\u00df", StringSerializer.readString("UTF-8", in));
        assertEquals(-1, in.read());
    }

    @Test
    void truncatedInputFails() {
        // A big-endian length of 5 is followed by only two bytes, so reading the array runs out of
        // input.
        byte[] lengthOnly = {0, 0, 0, 5, 1, 2};
        assertThrows(EOFException.class, () -> ByteArraySerializer.readBytes(new ByteArrayInputStream(lengthOnly)));
    }
}
