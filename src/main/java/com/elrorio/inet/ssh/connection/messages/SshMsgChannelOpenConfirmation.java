/*
 * Decodes the server's confirmation of a channel open and exposes what the client needs to address
 * the channel and limit what it sends: the server's channel number, its initial window and its
 * maximum packet size.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server has opened a channel.
 */
public class SshMsgChannelOpenConfirmation extends Message {

    public static final int TYPE = 91;

    private final long senderChannel;
    private final long initialWindowSize;
    private final long maximumPacketSize;

    public static SshMsgChannelOpenConfirmation readFrom(InputStream is) throws IOException {
        // The first uint32 is the recipient channel, the client's own number, which is read and
        // dropped.
        SshUint32.readLongFrom(is);
        long senderChannel = SshUint32.readLongFrom(is);
        long initialWindowSize = SshUint32.readLongFrom(is);
        // The fourth uint32, the maximum packet size, is read inline as the last constructor
        // argument.
        return new SshMsgChannelOpenConfirmation(senderChannel, initialWindowSize, SshUint32.readLongFrom(is));
    }

    public SshMsgChannelOpenConfirmation(long senderChannel, long initialWindowSize, long maximumPacketSize) {
        super(TYPE);
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maximumPacketSize = maximumPacketSize;
    }

    /**
     * @return the server's number for the channel.
     */
    public long getSenderChannel() {
        return senderChannel;
    }

    public long getInitialWindowSize() {
        return initialWindowSize;
    }

    public long getMaximumPacketSize() {
        return maximumPacketSize;
    }

}
