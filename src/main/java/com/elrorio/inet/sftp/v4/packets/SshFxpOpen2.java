/*
 * Version 4 open packet that always hands the base class a version 4 attribute block.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.packets.SshFxpOpen;

/**
 * <B>SSH_FXP_OPEN</B> packet of SFTP version 4.
 */
public class SshFxpOpen2 extends SshFxpOpen {

    public SshFxpOpen2(String path, JFileOpenFlags flags, JAcl.Mask mask, SftpFileAttributes2 attrs) {
        // A null attrs becomes a fresh, empty SftpFileAttributes2, so the base class never
        // receives null.
        super(path, flags, mask, attrs != null ? attrs : new SftpFileAttributes2());
    }
}
