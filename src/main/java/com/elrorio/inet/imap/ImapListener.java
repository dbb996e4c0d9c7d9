package com.elrorio.inet.imap;

import java.util.EventListener;

/**
 * Receives the connected and disconnected events of an {@link Imap} client.
 */
public interface ImapListener extends EventListener {
    /**
     * Called once the client is connected to the server.
     *
     * @param e the event
     */
    void connected(ImapEvent e);

    /**
     * Called once the client is disconnected from the server.
     *
     * @param e the event
     */
    void disconnected(ImapEvent e);
}
