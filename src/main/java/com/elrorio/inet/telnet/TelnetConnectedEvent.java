package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The connection to the host is open.
 */
public class TelnetConnectedEvent
    extends EventObject {

    /**
     * Fired once per successful connect, after the reader thread has started.
     */
    public TelnetConnectedEvent(Object source) {
        super(source);
    }
}
