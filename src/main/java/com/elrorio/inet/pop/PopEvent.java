package com.elrorio.inet.pop;

import java.util.EventObject;

/**
 * An event of a {@link Pop} client: it connected to or disconnected from a host.
 */
public class PopEvent extends EventObject {
    private final String host;

    /**
     * Creates an event.
     *
     * @param source the client
     * @param host   the name of the server
     */
    public PopEvent(Object source, String host) {
        super(source);
        this.host = host;
    }
}
