package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host offers to enable the option on its side (IAC WILL).
 */
public class WillOptionEvent
    extends EventObject {

    /**
     * The option the host offers; the reply is DO to accept or DONT to refuse.
     */
    private final TelnetOption option;

    public WillOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
