package com.elrorio.util.event;

/**
 * Exception handed to an {@link ExceptionEvent} by its handler and thrown by the code that fired it.
 */
public class EventHandlingException extends Exception {
}
