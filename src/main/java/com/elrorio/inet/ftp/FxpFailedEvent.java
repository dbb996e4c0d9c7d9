package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Tells that the server-to-server transfer of a file has failed. The source
 * is the session of the sending server.
 */
public class FxpFailedEvent extends EventObject {

    private final Object destination;
    private final String filename;
    private final Exception exception;

    public FxpFailedEvent(Object source, Object destination, String filename, Exception exception) {
        super(source);
        this.destination = destination;
        this.filename = filename;
        this.exception = exception;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }

    public Exception getException() {
        return exception;
    }
}
