package com.elrorio.util.event;

/**
 * Carries an error reported through an {@link ErrorEvent} back to the code that fired it.
 */
public class RethrownException extends Exception {

    public RethrownException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is taken from the cause, as Exception(Throwable) does.
     */
    public RethrownException(Throwable cause) {
        super(cause);
    }
}
