package com.elrorio.inet.bsd;

import java.util.EventObject;

/**
 * The connection to the remote host is closed.
 */
public class BsdDisconnectedEvent
    extends EventObject {

    private final String remoteHost;

    public BsdDisconnectedEvent(Object source, String remoteHost) {
        super(source);
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }
}
