/*
 * Builds the SFTP READ request for up to length bytes of an open handle, starting at offset. After
 * the base header, the fields go out as a handle string, a 64-bit offset and a 32-bit length.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshInt64;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_READ</B> protocol action.
 */
public class SshFxpRead extends SftpPacket {

    /**
     * Type of this packet.
     */
    public static final int TYPE = 5;

    private final byte[] handle;
    private final long offset;
    private final int length;

    public SshFxpRead(byte[] handle, long offset, int length) {
        super(TYPE);
        Checks.checkNotNull(handle);
        this.handle = handle;
        this.offset = offset;
        this.length = length;
    }

    public void writeTo(OutputStream os, String encoding) throws IOException {
        super.writeTo(os, encoding);
        // The handle is written as raw bytes with no charset, exactly as the client holds it.
        SshString.writeValue(handle, os);
        SshInt64.writeValue(offset, os);
        // length goes out as uint32, giving 4 bytes after the 8-byte offset.
        SshUint32.writeIntTo(length, os);
    }

    public String toString() {
        return "SSH_FXP_READ offset=" + offset + " length=" + length;
    }
}
