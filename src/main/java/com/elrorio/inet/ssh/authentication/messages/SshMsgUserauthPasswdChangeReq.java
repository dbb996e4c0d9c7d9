/*
 * Holds the prompt of a password change request (type 60), decoded from a length-prefixed UTF-8
 * string.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The server asks for a new password.
 */
public class SshMsgUserauthPasswdChangeReq extends Message {

    public static final int TYPE = 60;

    private final String prompt;

    public static SshMsgUserauthPasswdChangeReq readFrom(InputStream is) throws IOException {
        // Only the prompt string is read; nothing after it is consumed from the stream.
        return new SshMsgUserauthPasswdChangeReq(new String(SshString.readValue(is), StandardCharsets.UTF_8));
    }

    public SshMsgUserauthPasswdChangeReq(String prompt) {
        super(TYPE);
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

}
