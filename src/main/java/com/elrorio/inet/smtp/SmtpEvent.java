package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * An event of an {@link Smtp} client: it connected to or disconnected from a host.
 */
public class SmtpEvent extends EventObject {
    private final String host;

    /**
     * Creates an event.
     *
     * @param source the client
     * @param host   the name of the server
     */
    public SmtpEvent(Object source, String host) {
        // The source is the client that raised the event.
        super(source);
        // The server name given to fireSmtpConnected or fireSmtpDisconnected.
        this.host = host;
    }
}
