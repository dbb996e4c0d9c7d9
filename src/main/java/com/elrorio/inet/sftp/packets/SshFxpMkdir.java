/*
 * Builds the SFTP MKDIR request. After the header the base class writes come the path, as an SSH
 * string in the given encoding, and then the attribute block for the new directory. Both parts are
 * checked non-null at construction.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_MKDIR</B> protocol action.
 */
public class SshFxpMkdir extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 14;

    private final String path;
    private final SftpFileAttributes attrs;

    public SshFxpMkdir(String path, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(path);
        Checks.checkNotNull(attrs);
        this.path = path;
        this.attrs = attrs;
    }

    public void writeTo(OutputStream os, String encoding) throws IOException {
        super.writeTo(os, encoding);
        SshString.writeValue(path, encoding, os);
        // An SftpFileAttributes with nothing set adds only a zero flag word.
        attrs.writeTo(os, encoding);
    }

    public String toString() {
        return "SSH_FXP_MKDIR " + path + " " + attrs;
    }
}
