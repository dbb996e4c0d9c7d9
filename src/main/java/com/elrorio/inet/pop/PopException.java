package com.elrorio.inet.pop;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while talking to a POP3 server.
 */
public class PopException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs a <code>PopException</code>.
     *
     * @param message the error message
     */
    public PopException(String message) {
        super(message);
    }

    /**
     * Constructs a <code>PopException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public PopException(String message, Exception exception) {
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
