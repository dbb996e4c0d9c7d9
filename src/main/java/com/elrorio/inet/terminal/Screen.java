package com.elrorio.inet.terminal;

import java.util.Vector;

/**
 * The display of a terminal: rows of cells and a cursor, with the rows
 * scrolled off the top kept up to the scroll size. Rows and columns are
 * counted from 1. Tab stops are set every eight columns.
 */
public class Screen {

    private static final int TAB_WIDTH = 8;

    private final int maxRow;
    private final int maxCol;
    private final int scrollSize;

    /*
     * The rows scrolled off the top, then the rows of the screen.
     */
    private final Vector rows = new Vector();
    private final Cursor cursor = new Cursor();

    /**
     * @param maxRow The number of rows
     * @param maxCol The number of columns
     * @param scrollSize The number of rows kept after they scroll off the top
     */
    public Screen(int maxRow, int maxCol, int scrollSize) {
        this.maxRow = maxRow;
        this.maxCol = maxCol;
        this.scrollSize = scrollSize;
        for (int i = 0; i < maxRow; i++) {
            Row row = new Row(maxCol);
            // Stops go at cell indexes 8, 16, ..., below maxCol. With 80 columns that makes 9
            // stops, at columns 9, 17, ..., 73.
            for (int col = TAB_WIDTH; col < maxCol; col += TAB_WIDTH) {
                row.cellAt(col).setTabstop(true);
            }
            rows.addElement(row);
        }
    }

    /**
     * Construct a copy of the screen, its rows and cursor position.
     */
    public Screen(Screen screen) {
        maxRow = screen.maxRow;
        maxCol = screen.maxCol;
        scrollSize = screen.scrollSize;
        // Scrolled-off rows are copied too, so getRow(0) and below match the original.
        for (int i = 0; i < screen.rows.size(); i++) {
            rows.addElement(new Row((Row) screen.rows.elementAt(i)));
        }
        cursor.row = screen.cursor.row;
        cursor.column = screen.cursor.column;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    /**
     * @param row The row, from 1 to <CODE>getMaxRow()</CODE>; 0 and below
     *            are the rows scrolled off the top, the latest first
     */
    public Row getRow(int row) {
        // For example, with maxRow 24 and 30 stored rows, row 1 is index 6 and row 0 is index 5,
        // the row that scrolled off last.
        return (Row) rows.elementAt(rows.size() - maxRow + row - 1);
    }

    /**
     * Erase the whole screen.
     */
    public void erase() {
        for (int row = 1; row <= maxRow; row++) {
            Cell[] cells = getRow(row).toCellArray();
            for (int col = 0; col < maxCol; col++) {
                eraseCell(cells[col]);
            }
        }
    }

    /**
     * Erase from the cursor to the given position, both included.
     */
    public void erase(int row, int col) {
        // Cells are numbered row by row from 0. With 80 columns, row 2 column 5 is 84. The range
        // includes both ends in either order.
        int from = (cursor.row - 1) * maxCol + cursor.column - 1;
        int to = (row - 1) * maxCol + col - 1;
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            eraseCell(getRow(i / maxCol + 1).cellAt(i % maxCol));
        }
    }

    /**
     * Erase the columns of the cursor row from one to the other, both included.
     */
    public void eraseLine(int fromCol, int toCol) {
        Row row = getRow(cursor.row);
        for (int col = fromCol; col <= toCol; col++) {
            eraseCell(row.cellAt(col - 1));
        }
    }

    /**
     * Clear all tab stops.
     */
    public void clearTabs() {
        for (int row = 1; row <= maxRow; row++) {
            Cell[] cells = getRow(row).toCellArray();
            for (int col = 0; col < maxCol; col++) {
                cells[col].setTabstop(false);
            }
        }
    }

    /**
     * Set or reset the origin mode; with no scrolling region the cursor is
     * addressed the same way in both, and either moves it home.
     */
    public void setOriginMode(boolean originMode) {
        cursor.row = 1;
        cursor.column = 1;
    }

    private static void eraseCell(Cell cell) {
        // The tab stop of the cell is kept.
        cell.setValue('\0');
        cell.setAttributes(CellAttributes.getInstance());
    }

    /*
     * A blank row with the tab stops of the given row.
     */
    private Row newRow(Row tabs) {
        // Only the tab stops are copied; values and attributes start blank.
        Row row = new Row(maxCol);
        for (int col = 0; col < maxCol; col++) {
            row.cellAt(col).setTabstop(tabs.cellAt(col).isTabstop());
        }
        return row;
    }

    /**
     * The cursor of the screen.
     */
    public class Cursor {

        private int row = 1;
        private int column = 1;

        public int row() {
            return row;
        }

        public int column() {
            return column;
        }

        /**
         * Move right, stopping at the last column.
         */
        public void moveRight(int count) {
            // There is no wrap: the cursor stays at the last column.
            column = Math.min(column + count, maxCol);
        }

        /**
         * Move to the first column.
         */
        public void moveHome() {
            column = 1;
        }

        /**
         * Move down a row; on the last row, scroll the screen up instead.
         */
        public void scrollUp() {
            if (row < maxRow) {
                row++;
                return;
            }
            // The new blank row takes the tab stops of the bottom row and the cursor stays on the
            // last row. With maxRow 24 and scrollSize 100, at most 124 rows are kept, and the
            // oldest are dropped first.
            rows.addElement(newRow(getRow(maxRow)));
            while (rows.size() > maxRow + scrollSize) {
                rows.removeElementAt(0);
            }
        }

        /**
         * Move up a row; on the first row, scroll the screen down instead.
         */
        public void scrollDown() {
            if (row > 1) {
                row--;
                return;
            }
            // Inserted above the first visible row; removing the last element drops the bottom
            // row, so the scrolled-off rows and the row count stay the same.
            rows.insertElementAt(newRow(getRow(1)), rows.size() - maxRow);
            rows.removeElementAt(rows.size() - 1);
        }

        /**
         * @return The cell under the cursor
         */
        public Cell getCell() {
            // Columns count from 1, cell indexes from 0.
            return getRow(row).cellAt(column - 1);
        }
    }
}
