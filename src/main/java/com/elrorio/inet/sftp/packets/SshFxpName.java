package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;

/**
 * Packet used to implement <B>SSH_FXP_NAME</B> protocol action.
 */
public class SshFxpName extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 104;

    private final SftpName[] names;

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom(InputStream is, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(is);
        // The name count comes first; each name then has its filename, its long name and its
        // attributes.
        SftpName[] names = new SftpName[SshUint32.readIntFrom(is)];
        for (int i = 0; i < names.length; i++) {
            byte[] filename = SshString.readValue(is);
            // The long name is read only to move past it; it is not kept.
            SshString.readValue(is); // long name
            names[i] = new SftpName(filename, SftpFileAttributes.readFrom(is, encoding));
        }
        SftpPacket packet = new SshFxpName(names);
        packet.setId(id);
        return packet;
    }

    /**
     * Creates packet with the specified names.
     * @param names names.
     */
    public SshFxpName(SftpName[] names) {
        super(TYPE);
        Checks.checkNotNull(names);
        this.names = names;
    }

    public SftpName[] getNames() {
        return names;
    }

    public String toString() {
        // Only the count is shown, not the names themselves.
        return "SSH_FXP_NAME count=" + names.length;
    }
}
