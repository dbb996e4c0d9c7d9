package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;

import java.util.Observer;

/**
 * Observer of a <CODE>Terminal</CODE>, told of each event it posts.
 *
 * @see TerminalAdapter
 */
public interface TerminalListener
    extends Observer {

    /**
     * An event's accept method picks which of these is called. A CellEvent calls onCellEvent.
     */
    void onExceptionEvent(ExceptionEvent event);

    void onCellEvent(CellEvent event);

    void onCommandEvent(CommandEvent event);
}
