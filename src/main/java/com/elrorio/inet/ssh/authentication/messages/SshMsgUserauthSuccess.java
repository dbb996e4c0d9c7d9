/*
 * Represents a success reply (type 52), which carries no body.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;

import java.io.InputStream;

/**
 * User authentication success.
 */
public class SshMsgUserauthSuccess extends Message {

    public static final int TYPE = 52;

    /**
     * Nothing is read from the stream, because the message has no fields after its type.
     */
    public static SshMsgUserauthSuccess readFrom(InputStream is) {
        return new SshMsgUserauthSuccess();
    }

    public SshMsgUserauthSuccess() {
        super(TYPE);
    }

}
