package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host asks this side to disable the option (IAC DONT).
 */
public class DontOptionEvent
    extends EventObject {

    /**
     * The option the host wants disabled on this side.
     */
    private final TelnetOption option;

    public DontOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
