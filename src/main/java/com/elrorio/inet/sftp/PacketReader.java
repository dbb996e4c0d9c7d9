/*
 * Reads length-prefixed SFTP packets from a stream and builds each one through the class
 * registered for its type byte. The type map is only touched under this object's lock, while the
 * blocking stream reads in readPacket happen outside it.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads SFTP packets: uint32 length, byte type, then the packet data,
 * which the class registered for the type parses.
 */
class PacketReader {

    private final InputStream input;
    /**
     * Raw map from Integer type codes to packet classes; registering a type again replaces its
     * class.
     */
    private final Map packets = new HashMap();

    PacketReader(InputStream input) {
        this.input = input;
    }

    synchronized void registerPacket(int type, Class packet) {
        packets.put(Integer.valueOf(type), packet);
    }

    synchronized void unregisterPacket(int type) {
        packets.remove(Integer.valueOf(type));
    }

    synchronized boolean knowsPacket(int type) {
        return packets.containsKey(Integer.valueOf(type));
    }

    SftpPacket readPacket(String charset) throws IOException {
        // The length counts the type byte, so it must be at least 1. Lengths above
        // Integer.MAX_VALUE are refused because they cannot size a Java array. For example, length
        // 5 reads 5 bytes: byte 0 is the type and the next 4 go to the packet class.
        long length = SshUint32.readLongFrom(input);
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new SftpException("Bad packet length " + length);
        }
        byte[] data = IoUtils.readFully(new byte[(int) length], input);
        // The mask reads the type as unsigned 0..255, so byte 0xC8 gives 200 rather than -56.
        int type = data[0] & 0xff;
        Class packet;
        synchronized (this) {
            packet = (Class) packets.get(Integer.valueOf(type));
        }
        if (packet == null) {
            throw new SftpException("Unknown packet type " + type);
        }
        return SftpPacket.readFrom(new ByteArrayInputStream(data, 1, data.length - 1), packet, charset);
    }

    void close() {
        IoUtils.closeQuietly(input);
    }
}
