package com.elrorio.inet.http;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while sending an HTTP request or reading its response.
 */
public class HttpException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs an <code>HttpException</code>.
     *
     * @param message the error message
     */
    public HttpException(String message) {
        super(message);
    }

    /**
     * Constructs an <code>HttpException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public HttpException(String message, Exception exception) {
        this(message);
        // The cause goes into this field for ExceptionWrapper, not to the superclass, so
        // getCause() stays null and the cause is seen only through getException().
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
