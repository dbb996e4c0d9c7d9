package com.elrorio.inet.nntp;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while talking to an NNTP server.
 */
public class NntpException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs a <code>NntpException</code>.
     *
     * @param message the error message
     */
    public NntpException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>NntpException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public NntpException(String message, Exception exception) {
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
