/*
 * Models a version packet that carries only a version number and, unlike the other packets here,
 * no request id. readFrom reads a single uint32 as the version. writeTo skips the superclass and
 * writes just the type byte and the version, so the two forms match. accept routes the packet to
 * the dispatcher's onSshFxpInit callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpInit extends SftpPacket implements Dispatchable {

    public static final int TYPE = 1;

    private final int version;

    /**
     * Decoded once, during class initialisation.
     */
    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream stream, String encoding) throws IOException {
        // No id is read, and the encoding is unused. The uint32 is taken through readIntFrom into
        // an int.
        return new SshFxpInit(SshUint32.readIntFrom(stream));
    }

    public SshFxpInit(int version) {
        super(TYPE);
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void writeTo(OutputStream outputStream, String encoding) throws IOException {
        Checks.notNull(outputStream);
        // super.writeTo is not called, so no id is written. Only the inherited type and the
        // version go out, matching what readFrom expects.
        SshByte.writeIntTo(type, outputStream);
        SshUint32.writeIntTo(version, outputStream);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpInit(this);
    }

    @Override
    public String toString() {
        // Appends the version in decimal after the label; version 3, for example, yields the label
        // followed by "3".
        return LABEL + version;
    }
}
