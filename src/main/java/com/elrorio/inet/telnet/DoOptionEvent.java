package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host asks this side to enable the option (IAC DO).
 */
public class DoOptionEvent
    extends EventObject {

    /**
     * The option the host asks for; the reply is WILL or WONT.
     */
    private final TelnetOption option;

    public DoOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
