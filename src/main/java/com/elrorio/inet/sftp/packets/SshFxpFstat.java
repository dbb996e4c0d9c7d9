/*
 * Models a request for the attributes of an open handle, holding a request id and opaque handle
 * bytes. readFrom reads the id, then the handle, and sets the id on a packet built by the public
 * constructor. writeTo writes the superclass part followed by the handle as an SSH string. accept
 * hands the packet to the dispatcher's onSshFxpFstat callback and returns its result.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 8;

    private final byte[] handle;

    /**
     * Both labels are decoded once, during class initialisation.
     */
    private static final String[] LABELS = {decode(""), decode("")};

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The encoding is unused because the handle is raw bytes. The id is applied after construction
     * since the constructor does not take one.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readValue(in);
        SftpPacket packet = new SshFxpFstat(handle);
        packet.setId(id);
        return packet;
    }

    public SshFxpFstat(byte[] handle) {
        super(TYPE);
        Checks.notNull(handle);
        // Stored by reference; getHandle returns this same array.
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
        // The result comes straight from the dispatcher.
        return dispatcher.onSshFxpFstat(this);
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer(LABELS[1]);
        buff.append(LABELS[0]);

        // Prints the bytes as signed decimals with spaces in between, for example {0, 12} as "0
        // 12". An empty handle leaves only the labels.
        for (int i = 0; i < handle.length; i++) {
            buff.append(handle[i]);

            if (i < handle.length - 1) {
                buff.append(' ');
            }
        }
        return buff.toString();
    }
}
