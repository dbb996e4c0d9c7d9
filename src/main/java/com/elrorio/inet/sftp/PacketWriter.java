/*
 * Writes each SFTP packet with its length in front. Whole packets are written under this object's
 * lock, so packets from concurrent callers don't interleave.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes SFTP packets: uint32 length, then the packet as its
 * <code>writeTo</code> gives it.
 */
class PacketWriter {

    private final OutputStream output;

    PacketWriter(OutputStream output) {
        this.output = output;
    }

    synchronized void writePacket(SftpPacket packet, String charset) throws IOException {
        // The packet is buffered first because its length must go out before its bytes; flush then
        // pushes the whole packet out at once.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        packet.writeTo(buffer, charset);
        SshUint32.writeLongTo(buffer.size(), output);
        buffer.writeTo(output);
        output.flush();
    }

    void close() {
        IoUtils.closeQuietly(output);
    }
}
