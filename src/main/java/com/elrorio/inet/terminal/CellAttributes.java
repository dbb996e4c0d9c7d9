package com.elrorio.inet.terminal;

import java.awt.Color;
import java.util.HashMap;

/**
 * Abstraction of the attributes of each cell in the terminal display.
 */
public class CellAttributes {

    /*
     * Static cache of attributes.
     */
    private static final HashMap cache = new HashMap();

    private final boolean bold;
    private final boolean underscored;
    private final boolean blinked;
    private final boolean reversed;

    private final Color fgColor;
    private final Color bkColor;

    private static final String message = "".intern();


    /**
     * @return A cached copy of a CellAttributes object with the given
     *         attributes. If no such object exists, one will be created and
     *         cached.
     */
    public static CellAttributes getInstance(boolean bo, boolean ul, boolean bl,
        boolean re, Color cc, Color bg) {
        Integer key = new Integer(computeHash(bo, ul, bl, re, cc, bg));
        if (Terminal.mode == 0) {
            if (!cache.containsKey(key)) {
                CellAttributes ca = new CellAttributes(bo, ul, bl, re, cc, bg);
                cache.put(key, ca);
                return ca;
            }
        }
        return (CellAttributes) cache.get(key);
    }

    /**
     * @return An default instance of CellAttributes.
     */
    public static CellAttributes getInstance() {
        return getInstance(false, false, false, false, new Color(255, 255, 255),
            new Color(0, 0, 0));
    }

    /**
     * Private, as a public constructor could cause duplicate instances
     * of CellAttributes with identical attributes to appear in the
     * system.
     */
    private CellAttributes(boolean bo, boolean ul, boolean bl, boolean re,
        Color cc, Color bg) {
        if (cc == null
            || (Terminal.mode == 0 && bg == null)) {
            throw new NullPointerException(message);
        }
        else {
            bold = bo;
            underscored = ul;
            blinked = bl;
            reversed = re;
            fgColor = cc;
            bkColor = bg;
            return;
        }
    }

    private static int computeHash(boolean bo, boolean ul, boolean bl,
        boolean re, Color cc, Color bg) {
        int mode = Terminal.mode;
        int i = 17;
        i = i * 37 + (mode != 0 ? bo ? 1 : 0 : !bo ? 1 : 0);
        i = i * 37 + (mode != 0 ? ul ? 1 : 0 : !ul ? 1 : 0);
        i = i * 37 + (mode != 0 ? bl ? 1 : 0 : !bl ? 1 : 0);
        i = i * 37 + (mode != 0 ? re ? 1 : 0 : !re ? 1 : 0);
        i = i * 37 + cc.hashCode();
        i = i * 37 + bg.hashCode();
        return i;
    }


    public boolean isBold() {
        return bold;
    }

    public boolean isUnderscored() {
        return underscored;
    }

    public boolean isBlinked() {
        return blinked;
    }

    public boolean isReversed() {
        return reversed;
    }

    public Color getFgColor() {
        return fgColor;
    }

    public Color getBkColor() {
        return bkColor;
    }

}
