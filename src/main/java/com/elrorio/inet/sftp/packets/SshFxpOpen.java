package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_OPEN</B> protocol action. The ACL mask
 * has no field in this packet.
 */
public class SshFxpOpen extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 3;

    private final String path;
    private final JFileOpenFlags flags;
    private final SftpFileAttributes attrs;

    /**
     * Creates packet.
     * @param path file path.
     * @param flags open flags.
     * @param mask ACL mask.
     * @param attrs attributes of a created file, <code>null</code> for none.
     */
    public SshFxpOpen(String path, JFileOpenFlags flags, JAcl.Mask mask, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.checkNotNull(path);
        Checks.checkNotNull(flags);
        this.path = path;
        this.flags = flags;
        // The packet always carries an attributes field, so null becomes an empty set and only a
        // zero flags word is sent.
        this.attrs = attrs != null ? attrs : new SftpFileAttributes();
    }

    public void writeTo(OutputStream os, String encoding) throws IOException {
        super.writeTo(os, encoding);
        SshString.writeValue(path, encoding, os);
        // The order is path, flags, attributes.
        SshUint32.writeIntTo(flags.getFlags(), os);
        attrs.writeTo(os, encoding);
    }

    public String toString() {
        return "SSH_FXP_OPEN " + path + " flags=" + flags;
    }
}
