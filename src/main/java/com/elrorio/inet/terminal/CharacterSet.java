package com.elrorio.inet.terminal;

/**
 * A character set that the terminal displays the received characters in.
 */
public interface CharacterSet {

    /**
     * @return The character displayed for the received character
     */
    char encode(char c);
}
