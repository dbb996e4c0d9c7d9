package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host sends a subnegotiation of the option (IAC SB ... IAC SE).
 */
public class DoSubOptionEvent
    extends EventObject {

    /**
     * Only the option code is kept; the parameters are skipped before this event.
     */
    private final TelnetOption option;

    public DoSubOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
