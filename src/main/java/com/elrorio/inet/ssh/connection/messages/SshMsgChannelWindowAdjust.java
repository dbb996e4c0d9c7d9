/*
 * Window-adjust message for both directions: readFrom decodes the recipient channel and the byte
 * count as two uint32s, and writeTo encodes them in that same order, letting the receiver send
 * that many more bytes on the channel.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the receiver send more bytes on a channel.
 */
public class SshMsgChannelWindowAdjust extends Message {

    public static final int TYPE = 93;

    private final long recipientChannel;
    /**
     * Unsigned 32-bit count kept in a long, so values from 2^31 up to 2^32 - 1 stay positive.
     */
    private final long bytesToAdd;

    public static SshMsgChannelWindowAdjust readFrom(InputStream is) throws IOException {
        long recipientChannel = SshUint32.readLongFrom(is);
        return new SshMsgChannelWindowAdjust(recipientChannel, SshUint32.readLongFrom(is));
    }

    public SshMsgChannelWindowAdjust(long recipientChannel, long bytesToAdd) {
        super(TYPE);
        this.recipientChannel = recipientChannel;
        this.bytesToAdd = bytesToAdd;
    }

    public long getBytesToAdd() {
        return bytesToAdd;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        SshUint32.writeLongTo(recipientChannel, os);
        SshUint32.writeLongTo(bytesToAdd, os);
    }

}
