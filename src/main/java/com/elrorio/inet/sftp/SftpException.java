package com.elrorio.inet.sftp;

import com.elrorio.util.ExceptionWrapper;

import java.io.IOException;

/**
 * Signals an error of the SFTP protocol or of its transport.
 */
public class SftpException extends IOException implements ExceptionWrapper {

    /**
     * Nested exception.
     */
    protected Exception exception;

    /**
     * Leaves the nested exception null.
     */
    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Exception exception) {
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
