package com.elrorio.inet.nntp;

import java.util.EventListener;

/**
 * Receives the connected and disconnected events of an {@link Nntp} client.
 */
public interface NntpListener extends EventListener {
    /**
     * Called once the client is connected to the server.
     *
     * @param e the event
     */
    void connected(NntpEvent e);

    /**
     * Called once the client is disconnected from the server.
     *
     * @param e the event
     */
    void disconnected(NntpEvent e);
}
