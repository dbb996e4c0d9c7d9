package com.elrorio.util.event;

/**
 * {@link AbstractEvent} base class for held exception {@link EventHandlingException}.
 * <p/>
 */
public abstract class ExceptionEvent extends AbstractEvent {

    /**
     * Error.
     */
    private EventHandlingException exception;

    /**
     * Protected constructor to prevent constructing abstract error
     * checker.
     *
     * @param dispatcher dispatcher.
     */
    protected ExceptionEvent(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * Marks caught exception as handled.
     *
     * @param e exception.
     */
    public void handle(EventHandlingException e) {
        com.elrorio.util.Checks.notNull(e);
        this.exception = e;
        setHandled();
    }

    /**
     * Checks if exception was marked as handled.
     *
     * @return <code>true</code> if exception was marked as handled
     */
    protected boolean isPending() {
        return isHandled();
    }

    /**
     * Rethrow held exception.
     *
     * @throws EventHandlingException if exception was handled and held exception presented.
     */
    protected void throwException() throws EventHandlingException {
        ExceptionEvent current = this;
        if (AbstractEvent.counter == 0x0) {
            if (!current.isPending()) {
                return;
            } else {
                current = this;
            }
        }
        throw current.exception;
    }
}
