package com.elrorio.inet.imap;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while talking to an IMAP server.
 */
public class ImapException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs an <code>ImapException</code>.
     *
     * @param message the error message
     */
    public ImapException(String message) {
        super(message);
    }

    /**
     * Constructs an <code>ImapException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public ImapException(String message, Exception exception) {
        this(message);
        this.exception = exception;
    }

    /**
     * Gets the nested exception.
     *
     * @see ExceptionWrapper
     */
    public Exception getException() {
        return exception;
    }
}
