package com.elrorio.inet.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The SSH data type encodings of RFC 4251, section 5, as the messages and the
 * SFTP packets write and read them.
 */
class SshWireEncodingTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static ByteArrayInputStream in(String s) {
        return new ByteArrayInputStream(hex(s));
    }

    @Test
    void uint32IsFourBytesBigEndianAndUnsigned() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SshUint32.writeLongTo(0xFFFFFFFFL, out);
        SshUint32.writeIntTo(0x01020304, out);
        SshUint32.writeValue(0, out);
        assertArrayEquals(hex("ffffffff 01020304 00000000"), out.toByteArray());

        assertEquals(0xFFFFFFFFL, SshUint32.readLongFrom(in("ffffffff")));
        assertEquals(-1, SshUint32.readIntFrom(in("ffffffff")));
        assertEquals(0x80000000L, SshUint32.readValue(in("80000000")));

        byte[] buffer = new byte[6];
        SshUint32.store(0x0A0B0C0D, buffer, 1);
        assertArrayEquals(hex("00 0a0b0c0d 00"), buffer);

        assertThrows(EOFException.class, () -> SshUint32.readLongFrom(in("000000")));
    }

    @Test
    void uint32InMessagesThroughSshWriterAndReader() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SshMsgUnimplemented(0xFFFFFFFEL).writeTo(new SshWriter(out));
        assertArrayEquals(hex("03 fffffffe"), out.toByteArray());

        SshReader reader = new SshReader(in("fffffffe"));
        assertEquals(0xFFFFFFFEL, ((SshMsgUnimplemented) SshMsgUnimplemented.readFrom(reader)).getMessageNo());
    }

    @Test
    void mpintIsMinimalTwosComplement() throws IOException {
        String[][] cases = {
                { "0", "00000000" },
                { "9a378f9b2e332a7", "00000008 09a378f9b2e332a7" },
                { "80", "00000002 0080" },
                { "-1234", "00000002 edcc" },
                { "-deadbeef", "00000005 ff21524111" } };
        for (String[] c : cases) {
            BigInteger n = new BigInteger(c[0], 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SshMpint.writeBigIntegerTo(n, out);
            assertArrayEquals(hex(c[1]), out.toByteArray(), c[0]);
            assertEquals(n, SshMpint.readBigIntegerFrom(in(c[1])), c[0]);
        }
    }

    @Test
    void mpintInKexDhInit() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SshMsgKexDhInit(new BigInteger("80", 16)).writeTo(out);
        assertArrayEquals(hex("1e 00000002 0080"), out.toByteArray());

        assertEquals(new BigInteger("ff", 16), SshMsgKexDhInit.readFrom(in("00000002 00ff")).getE());
    }

    @Test
    void stringIsLengthThenBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(out);
        writer.writeString("testing");
        writer.writeString(new byte[0]);
        new SshMsgIgnore(hex("0102")).writeTo(writer);
        writer.flush();
        assertArrayEquals(hex("00000007 74657374696e67 00000000 02 00000002 0102"), out.toByteArray());

        SshReader reader = new SshReader(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("testing", reader.readString());
        assertEquals(0, reader.readStringAsByteArray().length);
        assertEquals(2, reader.read());
        assertArrayEquals(hex("0102"), ((SshMsgIgnore) SshMsgIgnore.readFrom(reader)).getData());

        assertThrows(EOFException.class, () -> SshString.readValue(in("00000003 6162")));
    }

    @Test
    void booleanIsOneByteAndEndOfStreamFails() throws IOException {
        assertTrue(SshBoolean.readValue(in("02")));
        assertEquals(SshBoolean.FALSE, SshBoolean.readFrom(in("00")));
        assertThrows(EOFException.class, () -> SshBoolean.readFrom(in("")));
    }

}
