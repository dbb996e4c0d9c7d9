package com.elrorio.inet.pop;

import java.util.EventListener;

/**
 * Receives the connected and disconnected events of an {@link Pop} client.
 */
public interface PopListener extends EventListener {
    /**
     * Called once the client is connected to the server.
     *
     * @param e the event
     */
    void connected(PopEvent e);

    /**
     * Called once the client is disconnected from the server.
     *
     * @param e the event
     */
    void disconnected(PopEvent e);
}
