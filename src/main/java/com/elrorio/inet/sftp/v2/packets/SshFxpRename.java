/*
 * SFTP rename request packet carrying an old and a new path. writeTo emits the base packet part
 * followed by both paths as SSH strings. readFrom parses a request id and then the two paths in
 * that order, and builds the packet through the constructor, so both paths are checked again.
 * accept hands the packet to a version 2 dispatcher.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRename
    extends SftpPacket implements Dispatchable {

    private final String oldPath;
    private final String newPath;

    /**
     * Packet type code that the constructor passes to the base class.
     */
    public static final int TYPE = 18;

    private static final String[] labels = {"", "", ""};

    public SshFxpRename(String oldPath, String newPath) {
        super(TYPE);
        Checks.check(oldPath);
        Checks.check(newPath);

        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    @Override
    public void writeTo(OutputStream out, String charset) throws IOException {
        super.writeTo(out, charset);

        SshString.writeValue(oldPath, charset, out);
        SshString.writeValue(newPath, charset, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.check(dispatcher);
        // Needs a PacketDispatcher2, and a dispatcher of any other class fails this cast with
        // ClassCastException.
        return ((PacketDispatcher2)dispatcher)
            .onSshFxpRename(this);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(labels[1]);
        buffer.append(labels[0]).append(oldPath);
        buffer.append(labels[2]).append(newPath);
        return buffer.toString();
    }

    public static SftpPacket readFrom(InputStream aInputStream, String aCharset) throws IOException {
        // The id is read first but set only after construction, because the constructor takes just
        // the two paths.
        long id = SshUint32.readLongFrom(aInputStream);
        String oldPath = SshString.readValue(aInputStream, aCharset);
        String newPath = SshString.readValue(aInputStream, aCharset);

        SshFxpRename packet = new SshFxpRename(oldPath, newPath);
        packet.setId(id);

        return packet;
    }
}
