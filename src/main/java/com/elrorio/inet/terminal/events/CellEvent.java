package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * A character was put in a cell of the screen.
 */
public class CellEvent implements TerminalEvent {

    /**
     * @param row The row of the cell, from 1
     * @param column The column of the cell, from 1
     */
    public CellEvent(int row, int column) {
    }

    /**
     * The listener method is chosen by this class, so listeners need no type tests.
     */
    public void accept(TerminalListener listener) {
        listener.onCellEvent(this);
    }
}
