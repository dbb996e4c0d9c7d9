package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the start, end and failure of server-to-server transfers.
 */
public interface FxpListener extends EventListener {

    /**
     * Each event's source is the session of the sending server.
     */
    void fxpStart(FxpStartEvent event);

    void fxpEnd(FxpEndEvent event);

    void fxpFailed(FxpFailedEvent event);
}
