package com.elrorio.inet.smtp;

import com.elrorio.util.ExceptionWrapper;

/**
 * Signals an error while talking to an SMTP server.
 */
public class SmtpException extends Exception implements ExceptionWrapper {
    /**
     * the exception that caused this one, if any
     */
    protected Exception exception;

    /**
     * Constructs an <code>SmtpException</code>.
     *
     * @param message the error message
     */
    public SmtpException(String message) {
        super(message);
    }

    /**
     * Constructs an <code>SmtpException</code> with its cause.
     *
     * @param message   the error message
     * @param exception the exception that caused it
     */
    public SmtpException(String message, Exception exception) {
        this(message);
        // The cause is kept only in this field; Throwable's own cause stays unset, so getCause()
        // returns null.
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
