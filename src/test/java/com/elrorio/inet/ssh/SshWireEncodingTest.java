/*
 * Pins the byte layout of uint32, mpint, string and the identification line. Each message is
 * written into a byte array, compared with hex, and the hex is then read back. Both the plain
 * stream overloads and the SshWriter/SshReader overloads are exercised, so the two paths must
 * produce and accept the same bytes.
 */
package com.elrorio.inet.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.ssh.transport.MessageWriter;
import com.elrorio.inet.ssh.transport.compression.NullCompression;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.mac.NullMac;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.NullCipher;

import org.junit.jupiter.api.Test;

/**
 * The SSH data type encodings of RFC 4251, section 5, as the messages and the
 * SFTP packets write and read them.
 */
class SshWireEncodingTest {

    /**
     * The spaces only group the hex for reading and are stripped before parsing.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static ByteArrayInputStream in(String s) {
        return new ByteArrayInputStream(hex(s));
    }

    @Test
    void uint32IsFourBytesBigEndianAndUnsigned() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both writeTo overloads must emit the message number 03 followed by the uint32.
        // 0xFFFFFFFE has its top bit set, which shows the value is written unsigned from a long.
        new SshMsgUnimplemented(0xFFFFFFFEL).writeTo(out);
        new SshMsgUnimplemented(0xFFFFFFFEL).writeTo(new SshWriter(out));
        assertArrayEquals(hex("03 fffffffe 03 fffffffe"), out.toByteArray());

        // readFrom takes only the body after the message-number byte, so the input omits the 03
        // and the value comes back as the long 4294967294.
        assertEquals(0xFFFFFFFEL, SshMsgUnimplemented.readFrom(in("fffffffe")).getMessageNo());
        SshReader reader = new SshReader(in("fffffffe"));
        assertEquals(0xFFFFFFFEL, ((SshMsgUnimplemented) SshMsgUnimplemented.readFrom(reader)).getMessageNo());
        // The same four bytes read as a signed int give -2.
        assertEquals(-2, SshUint32.readIntFrom(in("fffffffe")));

        byte[] buffer = new byte[6];
        // store writes big-endian at offset 1 and leaves bytes 0 and 5 at zero.
        SshUint32.store(0x0A0B0C0DL, buffer, 1);
        assertArrayEquals(hex("00 0a0b0c0d 00"), buffer);

        // Three bytes are one short of a uint32, so the read must fail with EOFException instead
        // of returning a partial value.
        assertThrows(EOFException.class, () -> SshMsgUnimplemented.readFrom(in("000000")));
    }

    @Test
    void mpintIsMinimalTwosComplement() throws IOException {
        // Zero encodes as an empty body. 0x80 has its high bit set, so a leading 00 keeps it
        // positive. -0x1234 is 0x10000 - 4660 = 60876 = 0xEDCC in two bytes.
        String[][] cases = {
                { "0", "00000000" },
                { "80", "00000002 0080" },
                { "-1234", "00000002 edcc" } };
        for (String[] c : cases) {
            BigInteger n = new BigInteger(c[0], 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new SshMsgKexDhInit(n).writeTo(out);
            // 1e is message number 30, KEXDH_INIT; c[0] labels the failing case.
            assertArrayEquals(hex("1e " + c[1]), out.toByteArray(), c[0]);
            assertEquals(n, SshMsgKexDhInit.readFrom(in(c[1])).getE(), c[0]);
        }
    }

    @Test
    void stringIsLengthThenBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(out);
        // "testing" is 7 bytes, so the length prefix is 00000007.
        writer.writeString("testing");
        writer.writeString(new byte[0]);
        // The ignore message writes its number 02 and then its data as a string.
        new SshMsgIgnore(hex("0102")).writeTo(writer);
        writer.flush();
        assertArrayEquals(hex("00000007 74657374696e67 00000000 02 00000002 0102"), out.toByteArray());

        SshReader reader = new SshReader(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("testing", reader.readString());
        assertEquals(0, reader.readStringAsByteArray().length);
        // read() consumes the lone message-number byte, leaving readFrom to see only the string
        // body.
        assertEquals(2, reader.read());
        assertArrayEquals(hex("0102"), ((SshMsgIgnore) SshMsgIgnore.readFrom(reader)).getData());

        // Each of the three paths gets a length of 3 with only 2 bytes behind it, and each must
        // throw EOFException.
        assertThrows(EOFException.class, () -> SshString.readValue(in("00000003 6162")));
        assertThrows(EOFException.class, () -> SshMsgServiceAccept.readFrom(in("00000003 6162")));
        assertThrows(EOFException.class, () -> SshMsgServiceAccept.readFrom(new SshReader(in("00000003 6162"))));
    }

    @Test
    void identificationLineIsAsciiEndedByCrLf() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Null compression, cipher and MAC leave the line as written, so only the CR LF that
        // writeLine appends is added.
        new MessageWriter(out, new NullCompression(), new NullCipher(), new NullMac()).writeLine("SSH-2.0-test");
        assertEquals("SSH-2.0-test\r\n", out.toString(StandardCharsets.US_ASCII));
    }

}
