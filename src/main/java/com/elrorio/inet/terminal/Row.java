/*
 * Holds one fixed-length line of terminal cells plus double-width and double-high flags. With
 * Terminal.mode at 0, the length constructor fills every slot with a new default Cell. The copy
 * constructor builds a separate Cell for each slot through Cell's copy constructor and carries
 * over both flags. toCellArray returns the internal array itself, so changes made through it
 * change the row. toString joins the cells' characters into one string.
 */
package com.elrorio.inet.terminal;

public class Row {

    /*
     * The cells of this row.
     */
    private Cell cells[];

    /*
     * Double-width/double-high flags.
     */
    private boolean doubleWidth = false;
    private boolean doubleHigh = false;

    private static final String messages[] = new String[2];

    static {
        messages[0] = "".intern();
        messages[1] = "".intern();
    }

    /**
     * Construct a row of the specified length.
     */
    public Row(int i) {
        int mode = Terminal.mode;
        if (mode == 0) {
            // A length of zero or less is rejected before any array is allocated.
            if (i <= 0) {
                throw new IllegalArgumentException(messages[1]);
            }
            cells = new Cell[i];
            i = 0;
        }
        for (; i < cells.length; i++) {
            cells[i] = new Cell();
            if (mode != 0) {
                break;
            }
        }

    }

    /**
     * Construct a new row as a copy of another row.
     */
    public Row(Row row) {
        int mode = Terminal.mode;
        if (mode == 0) {
            if (row == null) {
                throw new NullPointerException(messages[0]);
            }
            doubleWidth = row.doubleWidth;
            doubleHigh = row.doubleHigh;
        }
        // Each cell is rebuilt rather than shared, so later edits to the source row's cells do not
        // show in the copy, though the immutable attribute objects are still shared.
        cells = new Cell[row.cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell(row.cells[i]);
            if (mode != 0) {
                break;
            }
        }

    }

    public Cell cellAt(int i) {
        return cells[i];
    }

    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    public void setDoubleWidth(boolean flag) {
        doubleWidth = flag;
    }

    public boolean isDoubleHigh() {
        return doubleHigh;
    }

    public void setDoubleHigh(boolean flag) {
        doubleHigh = flag;
    }

    public Cell[] toCellArray() {
        return cells;
    }

    @Override
    public String toString() {
        int mode = Terminal.mode;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < cells.length; ) {
            char c = cells[i].getValue();
            if (mode == 0) {
                // The zero character marks an unset cell and is left out rather than written as a
                // space, so a row of five empty cells gives an empty string.
                if (c > 0) {
                    buffer.append(c);
                }
                i++;
            }
            if (mode != 0) {
                break;
            }
        }

        return buffer.toString();
    }

}
