package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

/**
 * Packet used to implement <B>SSH_FXP_ATTRS</B> protocol action.
 */
public class SshFxpAttrs extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 105;

    private final SftpFileAttributes attrs;

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom(InputStream is, String encoding) throws IOException {
        // The request id comes before the attributes.
        long id = SshUint32.readLongFrom(is);
        SftpPacket packet = new SshFxpAttrs(SftpFileAttributes.readFrom(is, encoding));
        packet.setId(id);
        return packet;
    }

    /**
     * Creates packet with the specified attributes.
     * @param attrs file attributes.
     */
    public SshFxpAttrs(SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(attrs);
        this.attrs = attrs;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public String toString() {
        return "SSH_FXP_ATTRS " + attrs;
    }
}
