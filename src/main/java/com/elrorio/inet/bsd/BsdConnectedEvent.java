package com.elrorio.inet.bsd;

import java.util.EventObject;

/**
 * The connection to the remote host is open.
 */
public class BsdConnectedEvent
    extends EventObject {

    /**
     * @param source The <CODE>Rexec</CODE> connection
     * @param remoteHost The remote host
     */
    public BsdConnectedEvent(Object source, String remoteHost) {
        // The source must be non-null, because EventObject rejects null.
        super(source);
    }
}
