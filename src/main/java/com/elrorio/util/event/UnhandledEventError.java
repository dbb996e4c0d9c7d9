package com.elrorio.util.event;

/**
 * Thrown when an event that must be handled was not.
 */
public class UnhandledEventError extends Error {

    public UnhandledEventError(AbstractEvent event) {
        // String.valueOf gives "null" for a null event instead of throwing.
        super(String.valueOf(event));
    }
}
