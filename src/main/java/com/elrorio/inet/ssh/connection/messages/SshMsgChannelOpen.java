/*
 * Builds a channel-open request, for sending only: writeTo emits the channel type as an ASCII SSH
 * string, then the sender channel, initial window size and maximum packet size as uint32s, then
 * the type-specific bytes.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens a channel of a type, with the data that type needs.
 */
public class SshMsgChannelOpen extends Message {

    public static final int TYPE = 90;

    private final String channelType;
    private final long senderChannel;
    private final long initialWindowSize;
    private final long maximumPacketSize;
    /**
     * Already encoded by the caller for its channel type; writeTo copies these bytes raw, with no
     * length prefix.
     */
    private final byte[] channelData;

    public SshMsgChannelOpen(String channelType, long senderChannel, long initialWindowSize,
            long maximumPacketSize, byte[] channelData) {
        super(TYPE);
        this.channelType = channelType;
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maximumPacketSize = maximumPacketSize;
        this.channelData = channelData;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // The channel type name is encoded as US-ASCII before SshString wraps it with its length.
        SshString.writeValue(channelType.getBytes(StandardCharsets.US_ASCII), os);
        SshUint32.writeLongTo(senderChannel, os);
        SshUint32.writeLongTo(initialWindowSize, os);
        SshUint32.writeLongTo(maximumPacketSize, os);
        os.write(channelData);
    }

}
