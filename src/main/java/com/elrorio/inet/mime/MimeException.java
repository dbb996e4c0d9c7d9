package com.elrorio.inet.mime;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while building or parsing a MIME message.
 */
public class MimeException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs a <code>MimeException</code>.
     *
     * @param message the error message
     */
    public MimeException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>MimeException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public MimeException(String message, Exception exception) {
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
