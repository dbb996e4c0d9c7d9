/*
 * Version 4 set-attributes-by-handle packet; it only narrows the attributes to the version 4 kind
 * and leaves encoding to the base class.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SshFxpFsetstat;

/**
 * <B>SSH_FXP_FSETSTAT</B> packet of SFTP version 4.
 */
public class SshFxpFsetstat2 extends SshFxpFsetstat {

    public SshFxpFsetstat2(byte[] handle, SftpFileAttributes2 attrs) {
        super(handle, attrs);
    }
}
