/*
 * Decodes the server's refusal of a channel open: the recipient channel, which is discarded, then
 * a uint32 reason code and a UTF-8 description, both reported only through toString.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The server refuses to open a channel.
 */
public class SshMsgChannelOpenFailure extends Message {

    public static final int TYPE = 92;

    private final long reasonCode;
    private final String description;

    public static SshMsgChannelOpenFailure readFrom(InputStream is) throws IOException {
        // The recipient channel is skipped; only the reason code and its text are kept.
        SshUint32.readLongFrom(is);
        long reasonCode = SshUint32.readLongFrom(is);
        return new SshMsgChannelOpenFailure(reasonCode, new String(SshString.readValue(is), StandardCharsets.UTF_8));
    }

    public SshMsgChannelOpenFailure(long reasonCode, String description) {
        super(TYPE);
        this.reasonCode = reasonCode;
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, reason 2 with text "connect failed" gives "Channel open failed (2): connect
        // failed".
        return "Channel open failed (" + reasonCode + "): " + description;
    }

}
