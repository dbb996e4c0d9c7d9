package com.elrorio.inet.http;

import java.util.EventListener;

/**
 * Receives the events of an {@link Http} client.
 */
public interface HttpListener extends EventListener {
    /**
     * Called once the client is connected to the server.
     *
     * @param e the event
     */
    void connected(HttpConnectedEvent e);

    /**
     * Called as request bytes are written or response bytes are read.
     *
     * @param e the event
     */
    void progress(HttpProgressEvent e);

    /**
     * Called once the client is disconnected from the server.
     *
     * @param e the event
     */
    void disconnected(HttpDisconnectedEvent e);
}
