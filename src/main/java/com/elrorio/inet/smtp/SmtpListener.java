package com.elrorio.inet.smtp;

import java.util.EventListener;

/**
 * Receives the connected and disconnected events of an {@link Smtp} client.
 */
public interface SmtpListener extends EventListener {
    /**
     * Called once the client is connected to the server.
     *
     * @param e the event
     */
    void connected(SmtpEvent e);

    /**
     * Called once the client is disconnected from the server.
     *
     * @param e the event
     */
    void disconnected(SmtpEvent e);
}
