package com.elrorio.util.match;

/**
 * Tells whether a text matches.
 */
public interface Matcher {

    /**
     * Tells whether the text matches.
     *
     * @param text the text.
     * @return true if it matches.
     */
    boolean matches(String text);
}
