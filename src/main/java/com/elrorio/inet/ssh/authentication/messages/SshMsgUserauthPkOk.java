package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server accepts the public key offered for authentication.
 */
public class SshMsgUserauthPkOk extends Message {

    /**
     * Number 60 is shared with other replies; this class fits only the answer to a public key
     * query.
     */
    public static final int TYPE = 60;

    public static SshMsgUserauthPkOk readFrom(InputStream is) throws IOException {
        // the key algorithm and blob repeat those of the request
        SshString.readValue(is);
        SshString.readValue(is);
        // The message carries nothing more that is kept.
        return new SshMsgUserauthPkOk();
    }

    public SshMsgUserauthPkOk() {
        super(TYPE);
    }

}
