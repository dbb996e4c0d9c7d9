/*
 * Models a close request that carries a request id and an opaque handle byte array. readFrom
 * parses the id and then the handle from a stream, and builds the packet through the private
 * constructor. writeTo emits the superclass part followed by the handle as an SSH string. accept
 * hands the packet to the dispatcher and returns the dispatcher's result, and toString renders the
 * handle bytes as space-separated decimals.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpClose extends SftpPacket implements Dispatchable {

    public static final int TYPE = 4;

    private final byte[] handle;

    /**
     * Both labels are decoded once, during class initialisation, and reused by every toString
     * call.
     */
    private static final String[] LABELS = {decode(""), decode("")};

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character index modulo 5, so positions 0, 5, 10 and so on
            // share a key.
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded labels share one String instance.
        return new String(chars).intern();
    }

    /**
     * Fields are read in wire order, id then handle. The encoding argument goes unused because the
     * handle is raw bytes, not text.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readValue(in);
        return new SshFxpClose(id, handle);
    }

    /**
     * Reuses the public constructor's null check and then applies the id read from the stream.
     */
    private SshFxpClose(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    /**
     * The array is stored by reference, not copied, so later changes to the caller's array show up
     * in this packet.
     */
    public SshFxpClose(byte[] handle) {
        super(TYPE);
        Checks.notNull(handle);
        this.handle = handle;
    }

    public byte[] getHandle() {
        return handle;
    }

    @Override
    public void writeTo(OutputStream outputStream, String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        SshString.writeValue(handle, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        // Returns whatever onSshFxpClose produces for this packet.
        return dispatcher.onSshFxpClose(this);
    }

    @Override
    public String toString() {

        StringBuffer buff = new StringBuffer(LABELS[0]);
        buff.append(LABELS[1]);
        // Each byte is appended as a signed decimal, with a space only between bytes. For example
        // {1, -2, 3} gives "1 -2 3", and an empty handle adds nothing after the labels.
        for (int i = 0; i < handle.length; i++) {
            buff.append(handle[i]);

            if (i < handle.length - 1) {
                buff.append(' ');
            }
        }
        return buff.toString();
    }
}
