package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * An event of a {@link Nntp} client: it connected to or disconnected from a host.
 */
public class NntpEvent extends EventObject {
    private final String host;

    /**
     * Creates an event.
     *
     * @param source the client
     * @param host   the name of the server
     */
    public NntpEvent(Object source, String host) {
        super(source);
        this.host = host;
    }
}
