package com.elrorio.inet.bsd;

/**
 * Signals that a BSD remote service (rexec) failed.
 */
public class BsdException
    extends Exception {

    /**
     * A compile-time constant, so code that reads it inlines false.
     */
    public static final boolean checkDisabled = false;

    public BsdException(String message) {
        super(message);
    }
}
