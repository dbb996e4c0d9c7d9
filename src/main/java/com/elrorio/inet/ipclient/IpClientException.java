package com.elrorio.inet.ipclient;

/**
 * Signals that an <CODE>IpClient</CODE> could not open or secure its connection.
 */
public class IpClientException
    extends Exception {

    public IpClientException(String message, Throwable cause) {
        // The cause goes to Throwable, so getCause() returns the wrapped I/O or TLS failure.
        super(message, cause);
    }
}
