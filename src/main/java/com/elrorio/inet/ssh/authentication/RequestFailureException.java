package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;

/**
 * Signals that the server refused an authentication request.
 */
public class RequestFailureException extends AuthenticationException {

    public RequestFailureException(SshMsgUserauthFailure failure) {
        // String.valueOf gives "null" for a null failure; otherwise the text lists the methods
        // that can continue.
        super(String.valueOf(failure));
    }

}
