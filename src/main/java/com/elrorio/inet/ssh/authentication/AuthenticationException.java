package com.elrorio.inet.ssh.authentication;

/**
 * Signals that a user authentication request did not succeed.
 */
public class AuthenticationException extends Exception {

    /**
     * Base of the authentication failures, including refusals and expired passwords.
     */
    public AuthenticationException(String message) {
        super(message);
    }

}
