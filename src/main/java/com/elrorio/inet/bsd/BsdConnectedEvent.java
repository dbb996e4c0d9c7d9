package com.elrorio.inet.bsd;

import java.util.EventObject;

/**
 * The connection to the remote host is open.
 */
public class BsdConnectedEvent
    extends EventObject {

    private final String remoteHost;

    public BsdConnectedEvent(Object source, String remoteHost) {
        super(source);
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }
}
