package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The connection to the host is closed.
 */
public class TelnetDisconnectedEvent
    extends EventObject {

    private final String host;
    private final int port;

    public TelnetDisconnectedEvent(Object source, String host, int port) {
        super(source);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
