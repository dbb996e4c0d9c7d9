package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;

/**
 * Signals that the server refused an authentication request.
 */
public class RequestFailureException extends AuthenticationException {

    private final SshMsgUserauthFailure failure;

    public RequestFailureException(SshMsgUserauthFailure failure) {
        super(String.valueOf(failure));
        this.failure = failure;
    }

    /**
     * @return the server's answer, with the methods that can continue.
     */
    public SshMsgUserauthFailure getFailure() {
        return failure;
    }

}
