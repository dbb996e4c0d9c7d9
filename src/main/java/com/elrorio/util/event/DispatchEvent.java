package com.elrorio.util.event;

/**
 * Event delivered by {@link EventDispatcher#dispatch} to every handler registered for its type.
 *
 * @param <H> type of the handlers.
 */
public abstract class DispatchEvent<H extends EventHandler> {

    /**
     * Delivers this event to one handler.
     *
     * @param handler    the handler, of type <code>H</code>.
     * @param dispatcher the dispatcher delivering the event.
     */
    protected abstract void deliver(EventHandler handler, EventDispatcher dispatcher);
}
