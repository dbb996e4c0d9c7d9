package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * Text received from the host, with the Telnet commands removed.
 */
public class TelnetDataReceivedEvent
    extends EventObject {

    /**
     * The text decoded from one lead byte and its continuation bytes.
     */
    private final String data;

    public TelnetDataReceivedEvent(Object source, String data) {
        super(source);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
