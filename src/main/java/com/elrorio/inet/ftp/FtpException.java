package com.elrorio.inet.ftp;

/**
 * Signals a failed FTP operation: a negative server reply, a lost control
 * connection or an I/O error on the control or data connection.
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throwable makes the message the cause's toString, so it is never left empty by this
     * constructor.
     */
    public FtpException(Throwable cause) {
        super(cause);
    }
}
