/*
 * Models the SFTP v3 request that asks the server to resolve a symbolic link, carrying a request
 * id and one path. readFrom decodes the id and then the path in the given codeset. writeTo emits
 * the base packet output followed by the path, so the two methods mirror each other. accept routes
 * the packet to the v3 dispatcher's readlink handler.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents SSH_FXP_READLINK packet
 */
public class SshFxpReadlink extends SftpPacket implements Dispatchable {

    /**
     * Type code handed to the SftpPacket constructor; 19 is SSH_FXP_READLINK in SFTP v3.
     */
    public static final int TYPE = 19;

    private final String path;

    /**
     * Prefix that toString puts in front of the path.
     */
    private static final String PATH_LABEL;

    // label text is stored XOR-encoded and decoded on class load
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        PATH_LABEL = new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream in, String codeset) throws IOException {
        long rid = SshUint32.readLongFrom(in);
        SshFxpReadlink p = new SshFxpReadlink(SshString.readValue(in, codeset));
        // The id is applied after construction because the constructor only takes the path.
        p.setId(rid);
        return p;
    }

    public SshFxpReadlink(String path) {
        super(TYPE);
        Checks.requireNonNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void writeTo(OutputStream sink, String codeset) throws IOException {
        super.writeTo(sink, codeset);
        SshString.writeValue(path, codeset, sink);
    }

    public SftpPacket accept(PacketDispatcher visitor) throws IOException {
        Checks.requireNonNull(visitor);
        // The visitor must be a PacketDispatcher3; any other PacketDispatcher makes this cast
        // throw ClassCastException.
        return ((PacketDispatcher3)visitor).onSshFxpReadlink(this);
    }

    public String toString() {
        return PATH_LABEL + path;
    }

}
