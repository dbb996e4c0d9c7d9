package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Tells that the server-to-server transfer of a file has started. The source is
 * the session of the sending server.
 */
public class FxpStartEvent extends EventObject {

    /**
     * EventObject rejects a null source with IllegalArgumentException.
     */
    public FxpStartEvent(Object source, Object destination, String filename) {
        super(source);
    }
}
