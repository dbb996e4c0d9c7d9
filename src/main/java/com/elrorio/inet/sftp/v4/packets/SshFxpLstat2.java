/*
 * Version 4 fetch-attributes-by-path packet. It appends a set of wanted attribute flags after
 * everything the base class writes.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <B>SSH_FXP_LSTAT</B> packet of SFTP version 4, with the attributes asked for.
 */
public class SshFxpLstat2 extends SshFxpLstat {

    /**
     * Names the attributes the server is asked to return.
     */
    private final AttributePresenceFlags2 flags;

    public SshFxpLstat2(String path, AttributePresenceFlags2 flags) {
        super(path);
        Checks.check(flags);
        this.flags = flags;
    }

    @Override
    public void writeTo(OutputStream stream, String charset) throws IOException {
        super.writeTo(stream, charset);
        // The flags go after the path, as the last field of the packet.
        flags.writeTo(stream);
    }

    @Override
    public String toString() {
        return super.toString() + " " + flags;
    }
}
