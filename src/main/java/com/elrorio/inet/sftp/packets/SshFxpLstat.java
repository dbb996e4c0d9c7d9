/*
 * Models a request for a path's attributes, keeping the path as a String. readFrom reads the id
 * and then the path, decoding its bytes with the given encoding. writeTo writes the superclass
 * part and encodes the path with the encoding it receives, so both sides must use the same
 * encoding for the path to round-trip. accept dispatches the packet to the onSshFxpLstat callback
 * and returns its result.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 7;

    private final String path;

    /**
     * Decoded once, during class initialisation.
     */
    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The encoding is used here to turn the path's bytes into a String, and the id is set
        // after construction.
        SftpPacket packet = new SshFxpLstat(SshString.readValue(in, encoding));
        packet.setId(id);
        return packet;
    }

    public SshFxpLstat(String path) {
        super(TYPE);
        // The path is checked with Checks.notNull before it is stored.
        Checks.notNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void writeTo(OutputStream outputStream, String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        // The path is encoded with the caller's encoding, which must match the one used to read
        // it.
        SshString.writeValue(path, encoding, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpLstat(this);
    }

    @Override
    public String toString() {
        // Label followed directly by the path text.
        return LABEL + path;
    }
}
