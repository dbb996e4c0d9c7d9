package com.elrorio.inet.terminal;

/**
 * The US ASCII character set: characters are displayed as they are received.
 */
public class USAscii
    implements CharacterSet {

    private static final USAscii INSTANCE = new USAscii();

    public static USAscii getInstance() {
        return INSTANCE;
    }

    private USAscii() {
    }

    /**
     * Every character, control or printable, is returned unchanged.
     */
    public char encode(char c) {
        return c;
    }
}
