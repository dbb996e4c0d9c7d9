package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * An event of an {@link Imap} client: it connected to or disconnected from a host.
 */
public class ImapEvent extends EventObject {
    private final String host;

    /**
     * Creates an event.
     *
     * @param source the client
     * @param host   the name of the server
     */
    public ImapEvent(Object source, String host) {
        super(source);
        this.host = host;
    }
}
