package com.elrorio.util.event;

/**
 * Marker interface of the handlers of dispatched events.
 */
public interface EventHandler {
}
