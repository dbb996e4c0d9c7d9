package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

/**
 * A character was put in a cell of the screen.
 */
public class CellEvent implements TerminalEvent {

    private final int row;
    private final int column;

    /**
     * @param row The row of the cell, from 1
     * @param column The column of the cell, from 1
     */
    public CellEvent(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public void accept(TerminalListener listener) {
        listener.onCellEvent(this);
    }
}
