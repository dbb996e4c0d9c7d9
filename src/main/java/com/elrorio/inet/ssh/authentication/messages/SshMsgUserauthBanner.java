/*
 * Holds the text of a banner message (type 53), decoded from a length-prefixed UTF-8 string.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text the server shows before authentication ends.
 */
public class SshMsgUserauthBanner extends Message {

    public static final int TYPE = 53;

    private final String message;

    public static SshMsgUserauthBanner readFrom(InputStream is) throws IOException {
        // Only the message string is read; nothing after it is consumed from the stream.
        return new SshMsgUserauthBanner(new String(SshString.readValue(is), StandardCharsets.UTF_8));
    }

    public SshMsgUserauthBanner(String message) {
        super(TYPE);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
