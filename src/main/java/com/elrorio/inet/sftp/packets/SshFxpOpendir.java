/*
 * Builds the SFTP OPENDIR request. The base class writes the common header, then the directory
 * path follows as an SSH string in the packet's encoding. The path is checked non-null when the
 * packet is made.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_OPENDIR</B> protocol action.
 */
public class SshFxpOpendir extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 11;

    private final String path;

    public SshFxpOpendir(String path) {
        super(TYPE);
        Checks.checkNotNull(path);
        this.path = path;
    }

    public void writeTo(OutputStream os, String encoding) throws IOException {
        super.writeTo(os, encoding);
        // The encoding applies only to the path text; the string's length prefix counts encoded
        // bytes.
        SshString.writeValue(path, encoding, os);
    }

    public String toString() {
        return "SSH_FXP_OPENDIR " + path;
    }
}
