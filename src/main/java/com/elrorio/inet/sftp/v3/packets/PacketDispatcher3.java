/*
 * Adds the version 3 requests for reading and creating symbolic links, so a version 3 handler must
 * also implement every earlier request.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.v2.packets.PacketDispatcher2;

import java.io.IOException;

/**
 * Handles the request packets of SFTP version 3.
 */
public interface PacketDispatcher3 extends PacketDispatcher2 {

    SftpPacket onSshFxpReadlink(SshFxpReadlink p) throws IOException;

    SftpPacket onSshFxpSymlink(SshFxpSymlink p) throws IOException;
}
