package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Tells how many bytes an {@link Http} client has written or read for a request.
 */
public class HttpProgressEvent extends EventObject {
    private final String location;
    private final long position;
    private final int type;

    /**
     * Creates the event.
     *
     * @param source   the client
     * @param location the URL of the request
     * @param position the number of bytes so far
     * @param type     1 for request bytes written, 0 for response bytes read
     */
    public HttpProgressEvent(Object source, String location, long position, int type) {
        super(source);
        this.location = location;
        // A running total so far, not the size of the last block.
        this.position = position;
        // Only 1 (written) and 0 (read) have a meaning; any other value is kept unchecked.
        this.type = type;
    }
}
