/*
 * Carries one channel-close message: a uint32 recipient channel after the message type, decoded by
 * readFrom and encoded by writeTo in the same order.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes a channel; each side sends it once.
 */
public class SshMsgChannelClose extends Message {

    public static final int TYPE = 97;

    /**
     * Number the receiving side gave the channel, a uint32 kept in a long so values above 2^31 - 1
     * stay positive.
     */
    private final long recipientChannel;

    public static SshMsgChannelClose readFrom(InputStream is) throws IOException {
        return new SshMsgChannelClose(SshUint32.readLongFrom(is));
    }

    public SshMsgChannelClose(long recipientChannel) {
        super(TYPE);
        this.recipientChannel = recipientChannel;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        SshUint32.writeLongTo(recipientChannel, os);
    }

}
