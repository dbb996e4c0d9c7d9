/*
 * Visitor for SFTP request packets: Dispatchable.accept hands a packet to the method matching its
 * type, and that method's return value is the response packet. The version 2 and 3 sub-interfaces
 * add methods for the requests of later versions.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;

import java.io.IOException;

/**
 * Handles request packets, each returning its response.
 */
public interface PacketDispatcher {

    SftpPacket onSshFxpInit(SshFxpInit p) throws IOException;

    SftpPacket onSshFxpClose(SshFxpClose p) throws IOException;

    SftpPacket onSshFxpFsetstat(SshFxpFsetstat p) throws IOException;

    SftpPacket onSshFxpFstat(SshFxpFstat p) throws IOException;

    SftpPacket onSshFxpLstat(SshFxpLstat p) throws IOException;

    SftpPacket onSshFxpReaddir(SshFxpReaddir p) throws IOException;

    SftpPacket onSshFxpRealpath(SshFxpRealpath p) throws IOException;

    SftpPacket onSshFxpRemove(SshFxpRemove p) throws IOException;

    SftpPacket onSshFxpRmdir(SshFxpRmdir p) throws IOException;

    SftpPacket onSshFxpSetstat(SshFxpSetstat p) throws IOException;

    SftpPacket onSshFxpStat(SshFxpStat p) throws IOException;
}
