package com.elrorio.inet.terminal;

/**
 * Abstraction of a single cell in the terminal display.
 */
public class Cell {

    /*
     * The character value of this cell.
     */
    private char value = '\0';

    /*
     * The display attributes of this cell.
     */
    private CellAttributes attributes;

    /*
     * True if this cell is a tabstop
     */
    private boolean tabstop = false;

    private static final String messages[] = new String[2];

    static {
        messages[0] = "".intern();
        messages[1] = "".intern();
    }

    /**
     * Construct a cell with a specific character and attributes.
     */
    public Cell(char c, CellAttributes ca) {
        if (Terminal.mode != 0) {
            return;
        }
        if (ca == null) {
            throw new NullPointerException(messages[1]);
        }
        else {
            value = c;
            attributes = ca;
            return;
        }
    }

    /**
     * Construct a cell with a specific character and default attributes.
     */
    public Cell(char c) {
        this(c, CellAttributes.getInstance());
    }

    /**
     * Construct an empty cell with default attributes.
     */
    public Cell() {
        this('\0');
    }

    /**
     * Construct a clone of the provided cell.
     */
    public Cell(Cell cell) {
        if (Terminal.mode != 0) {
            return;
        }
        if (cell == null) {
            throw new NullPointerException(messages[1]);
        }
        else {
            value = cell.value;
            attributes = cell.attributes;
            tabstop = cell.tabstop;
            return;
        }
    }

    public void reset() {
        value = '\0';
        attributes = CellAttributes.getInstance();
        tabstop = false;
    }

    public char getValue() {
        return value;
    }

    public void setValue(char value) {
        this.value = value;
    }

    public CellAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(CellAttributes attributes) {
        if (attributes == null) {
            throw new NullPointerException(messages[0]);
        }
        else {
            this.attributes = attributes;
            return;
        }
    }

    public boolean isTabstop() {
        return tabstop;
    }

    public void setTabstop(boolean flag) {
        tabstop = flag;
    }

}
