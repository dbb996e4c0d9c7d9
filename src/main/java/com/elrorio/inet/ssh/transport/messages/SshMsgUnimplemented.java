/*
 * Holds the number of a message the peer did not implement, kept in a long, which can hold every
 * unsigned 32-bit value. Both readers and both writers move the number as one SSH uint32 after the
 * base Message output, and toString appends it to a decoded prefix.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH transport layer message that carries the number of a message that was not implemented.
 */
public class SshMsgUnimplemented extends Message {

    public final static int TYPE = 3;

    private static final String TEXT = decode("");

    /**
     * The constructor does no range check. How values outside 0 to 4294967295 are written depends
     * on SshUint32 and SshWriter.
     */
    private final long messageNo;

    // XOR-decodes an encoded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Index 11 gives 11 % 5 = 1, so that char is XORed with 81.
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgUnimplemented readFrom(InputStream is) throws IOException {
        Checks.notNull(is);
        // The stream path reads through SshUint32. The SshReader path below calls readUint32, and
        // both deliver the value as a long.
        long messageNo = SshUint32.readLongFrom(is);
        return new SshMsgUnimplemented(messageNo);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Checks.notNull(reader);
        long messageNo = reader.readUint32();
        return new SshMsgUnimplemented(messageNo);
    }

    public SshMsgUnimplemented(long messageNo) {
        super(TYPE);
        this.messageNo = messageNo;
    }

    public long getMessageNo() {
        return messageNo;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // This matches readFrom(InputStream), so a number written here reads back through the same
        // helper.
        SshUint32.writeLongTo(messageNo, os);
    }

    @Override
    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeUint32(messageNo);
    }

    @Override
    public String toString() {
        // Concatenation appends the decimal form. For a messageNo of 5, the result is TEXT
        // followed by "5".
        return TEXT + messageNo;
    }

}
