package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;

import java.io.IOException;

/**
 * Request packet that a <code>PacketDispatcher</code> can handle.
 */
public interface Dispatchable {

    /**
     * Hands this packet to the matching method of the dispatcher.
     * @param dispatcher dispatcher.
     * @return response packet.
     * @throws IOException on error.
     */
    SftpPacket accept(PacketDispatcher dispatcher) throws IOException;
}
