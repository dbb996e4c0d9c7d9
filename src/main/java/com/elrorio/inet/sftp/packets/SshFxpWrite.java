/*
 * Builds the SFTP WRITE request. After the base header come the handle, a 64-bit file offset and
 * the data as a length-prefixed string. This packet imposes no size limit; SftpRandomAccessFile
 * cuts writes into chunks of at most 32768 bytes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshInt64;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_WRITE</B> protocol action.
 */
public class SshFxpWrite extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 6;

    private final byte[] handle;
    private final long offset;
    private final byte[] data;

    public SshFxpWrite(byte[] handle, long offset, byte[] data) {
        super(TYPE);
        Checks.checkNotNull(handle);
        Checks.checkNotNull(data);
        this.handle = handle;
        this.offset = offset;
        this.data = data;
    }

    public void writeTo(OutputStream os, String encoding) throws IOException {
        super.writeTo(os, encoding);
        SshString.writeValue(handle, os);
        SshInt64.writeValue(offset, os);
        // The data goes out as an SSH string, a 4-byte length and then the bytes, so 32768 bytes
        // of data take 32772 bytes here.
        SshString.writeValue(data, os);
    }

    public String toString() {
        return "SSH_FXP_WRITE offset=" + offset + " length=" + data.length;
    }
}
