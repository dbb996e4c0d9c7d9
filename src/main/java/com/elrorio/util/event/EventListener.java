package com.elrorio.util.event;

/**
 * Listener registered for an event type; the same role as {@link EventHandler}.
 */
public interface EventListener extends EventHandler {
}
