/*
 * Channel EOF message; readFrom consumes the uint32 recipient channel that follows the type and
 * discards it, so an instance holds nothing but its type.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sender sends no more data on a channel.
 */
public class SshMsgChannelEof extends Message {

    public static final int TYPE = 96;

    public static SshMsgChannelEof readFrom(InputStream is) throws IOException {
        SshUint32.readLongFrom(is);
        return new SshMsgChannelEof();
    }

    public SshMsgChannelEof() {
        super(TYPE);
    }

}
