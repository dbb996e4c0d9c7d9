package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;

/**
 * Signals that the server asks for the password to be changed.
 */
public class PasswordExpiredException extends AuthenticationException {

    /**
     * The message is the server's prompt for the new password.
     */
    public PasswordExpiredException(String prompt) {
        super(prompt);
    }

}
