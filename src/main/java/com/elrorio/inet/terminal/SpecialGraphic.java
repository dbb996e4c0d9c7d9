package com.elrorio.inet.terminal;

/**
 * The DEC special graphics character set: the characters 0x5F to 0x7E are
 * displayed as line drawing and other symbols.
 */
public class SpecialGraphic
    implements CharacterSet {

    private static final SpecialGraphic INSTANCE = new SpecialGraphic();

    private static final char FIRST = 0x5F;

    /*
     * The symbols for 0x5F to 0x7E.
     */
    private static final String SYMBOLS =
        "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c"
        + "\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";

    public static SpecialGraphic getInstance() {
        return INSTANCE;
    }

    private SpecialGraphic() {
    }

    public char encode(char c) {
        // Characters outside 0x5F to 0x7E pass unchanged. The upper bound comes from the SYMBOLS
        // length, so the table must hold one symbol for each code.
        if (c < FIRST || c >= FIRST + SYMBOLS.length()) {
            return c;
        }
        // 0x5F gives the first symbol, and 0x60 gives the second.
        return SYMBOLS.charAt(c - FIRST);
    }
}
