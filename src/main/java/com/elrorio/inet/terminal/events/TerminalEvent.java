package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * An event posted by a <CODE>Terminal</CODE> to its observers.
 */
public interface TerminalEvent {

    /**
     * Hand this event to the matching method of the listener.
     */
    void accept(TerminalListener listener);
}
