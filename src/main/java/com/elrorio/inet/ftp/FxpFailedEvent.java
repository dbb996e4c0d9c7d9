package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Tells that the server-to-server transfer of a file has failed. The source
 * is the session of the sending server.
 */
public class FxpFailedEvent extends EventObject {

    /**
     * EventObject rejects a null source with IllegalArgumentException.
     */
    public FxpFailedEvent(Object source, Object destination, String filename, Exception exception) {
        super(source);
    }
}
