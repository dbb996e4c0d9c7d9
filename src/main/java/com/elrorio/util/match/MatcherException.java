package com.elrorio.util.match;

/**
 * Thrown when a pattern cannot be compiled.
 */
public class MatcherException extends Exception {

    /**
     * The message is the cause's toString, or null without a cause.
     */
    public MatcherException(Throwable cause) {
        super(cause);
    }
}
