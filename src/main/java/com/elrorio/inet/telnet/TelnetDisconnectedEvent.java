package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The connection to the host is closed.
 */
public class TelnetDisconnectedEvent
    extends EventObject {

    /**
     * Fired once per connection, from the thread whose disconnect call closed it.
     */
    public TelnetDisconnectedEvent(Object source) {
        super(source);
    }
}
