package com.elrorio.inet.telnet;

/**
 * Signals that a Telnet connection could not be opened.
 */
public class TelnetException
    extends Exception {

    /**
     * The cause is the IpClient or I/O failure raised during connect.
     */
    public TelnetException(String message, Throwable cause) {
        super(message, cause);
    }
}
