package com.elrorio.util.event;

/**
 * Thrown when no handler took an {@link ErrorEvent}.
 */
public class ErrorNotHandledException extends Exception {

    /**
     * Carries no message or cause; the type alone tells the reason.
     */
    public ErrorNotHandledException() {
        super();
    }
}
