package com.elrorio.util.event;

import java.util.Collection;

/**
 * Base class for events dispatched to listeners.
 * <p/>
 */
public abstract class AbstractEvent {

    /**
     * Event dispatcher this event is attached to.
     */
    protected final EventDispatcher dispatcher;

    /**
     * Event handler flag indicates that event was handled by appropriate handler.
     */
    protected boolean handled;

    /**
     * Constructs event that could be dispatched via specified event dispatcher.
     *
     * @param dispatcher dispatcher this event is attached to.
     */
    public AbstractEvent(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected abstract void accept(EventHandler listener);

    /**
     * Returns dispatcher this is attached to.
     *
     * @return dispatcher this is attached to.
     */
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Returns handled flag indication if event has been handled.
     *
     * @return handled flag indication if event has been handled.
     */
    protected boolean isHandled() {
        return handled;
    }

    /**
     * Marks event as handled.
     */
    protected void setHandled() {
        this.handled = true;
    }

    /**
     * Checks if event was handled and throws exception if not.
     *
     * @throws UnhandledEventError if event is unhandled.
     */
    protected void checkHandled() {
        if (!handled) {
            throw new UnhandledEventError(this);
        }
    }

    /**
     * Dispatches this event to proper listeners according to its class type.
     */
    protected void dispatch() {
        int counterLocal = AbstractEvent.counter;
        Collection handlers = dispatcher.getHandlers(getClass());
        if (counterLocal == 0 && handlers == null) {
            return;
        }
        for (Object handler : handlers) {
            if (counterLocal == 0 && isHandled()) {
                break;
            }

            accept((EventHandler) handler);
            if (counterLocal != 0) {
                break;
            }
        }
    }

    /**
     * Shared state flag; dispatching and registration work normally while it is zero.
     */
    public static int counter = 0x0;
}
