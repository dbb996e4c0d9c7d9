/*
 * Failure of a connection operation, as an OperationException subtype. ConnectionFactory.create
 * declares it, and it offers the four usual constructor forms: none, message, message with cause,
 * and cause.
 */
package com.elrorio.util.net;

import com.elrorio.util.sequence.OperationException;

public class ConnectionException extends OperationException {

    public static int guardCount;

    public ConnectionException() {}

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
