/*
 * Holds a failure reply (type 51): the methods that may still be tried, and whether the last
 * request was a partial success. Its toString is the text that RequestFailureException carries.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * User authentication failure, with the methods that can continue.
 */
public class SshMsgUserauthFailure extends Message {

    public static final int TYPE = 51;

    private final String authentications;
    private final boolean partialSuccess;

    public static SshMsgUserauthFailure readFrom(InputStream is) throws IOException {
        // The method list comes before the boolean on the wire, so it is read first into a local.
        // It is decoded as US-ASCII and kept as one comma-separated string.
        String authentications = new String(SshString.readValue(is), StandardCharsets.US_ASCII);
        return new SshMsgUserauthFailure(authentications, SshBoolean.readValue(is));
    }

    public SshMsgUserauthFailure(String authentications, boolean partialSuccess) {
        super(TYPE);
        this.authentications = authentications;
        this.partialSuccess = partialSuccess;
    }

    @Override
    public String toString() {
        // For example, the list publickey,password with partial success set gives text that ends
        // in publickey,password (partial success).
        return "Authentication failed; can continue: " + authentications
                + (partialSuccess ? " (partial success)" : "");
    }

}
