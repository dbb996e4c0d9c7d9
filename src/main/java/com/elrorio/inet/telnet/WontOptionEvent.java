package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host refuses or disables the option on its side (IAC WONT).
 */
public class WontOptionEvent
    extends EventObject {

    /**
     * The option the host will not use; commandRead never replies to it itself.
     */
    private final TelnetOption option;

    public WontOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
