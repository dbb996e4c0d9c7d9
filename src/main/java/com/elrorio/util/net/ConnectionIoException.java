/*
 * IOException raised by StreamConnection reads, writes and flushes.
 */
package com.elrorio.util.net;

import java.io.IOException;

public class ConnectionIoException extends IOException {

    public ConnectionIoException() {}

    public ConnectionIoException(String message) {
        super(message);
    }

    public ConnectionIoException(String message, Throwable cause) {
        // The cause is attached after the message through initCause.
        super(message);
        initCause(cause);
    }

    public ConnectionIoException(Throwable cause) {
        // Only the cause is set. getMessage stays null rather than taking the cause's toString, as
        // IOException(Throwable) would.
        initCause(cause);
    }
}
