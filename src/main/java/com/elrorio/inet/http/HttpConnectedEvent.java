package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Tells that an {@link Http} client connected to the server of a location.
 */
public class HttpConnectedEvent extends EventObject {
    private final String location;

    /**
     * Creates the event.
     *
     * @param source   the client
     * @param location the URL of the request
     */
    public HttpConnectedEvent(Object source, String location) {
        // The client becomes the event source, returned by getSource().
        super(source);
        this.location = location;
    }
}
