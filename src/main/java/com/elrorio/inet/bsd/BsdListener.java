package com.elrorio.inet.bsd;

import java.util.EventListener;

/**
 * Receives the connection events of a BSD remote service.
 */
public interface BsdListener
    extends EventListener {

    /**
     * Implementers get connection opened and closed events through these methods.
     */
    void connected(BsdConnectedEvent event);

    void disconnected(BsdDisconnectedEvent event);
}
