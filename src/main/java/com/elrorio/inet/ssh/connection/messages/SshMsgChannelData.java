/*
 * Carries a channel-data message: the recipient channel as a uint32 followed by the bytes as an
 * SSH string, decoded by readFrom and encoded by writeTo in that order.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes sent on a channel.
 */
public class SshMsgChannelData extends Message {

    public static final int TYPE = 94;

    private final long recipientChannel;
    /**
     * Stored as given, without a copy, so getData returns the same array that the constructor
     * received or SshString.readValue produced.
     */
    private final byte[] data;

    public static SshMsgChannelData readFrom(InputStream is) throws IOException {
        long recipientChannel = SshUint32.readLongFrom(is);
        return new SshMsgChannelData(recipientChannel, SshString.readValue(is));
    }

    public SshMsgChannelData(long recipientChannel, byte[] data) {
        super(TYPE);
        this.recipientChannel = recipientChannel;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        SshUint32.writeLongTo(recipientChannel, os);
        SshString.writeValue(data, os);
    }

}
