package com.elrorio.util.event;

/**
 * Event base class holding an error.
 * <p/>
 */
public abstract class ErrorEvent extends AbstractEvent {

    /**
     * Error message.
     */
    protected String message;

    /**
     * Error.
     */
    protected Throwable error;

    /**
     * Protected constructor to prevent constructing abstract error
     * event.
     *
     * @param dispatcher dispatcher.
     */
    protected ErrorEvent(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * Marks error as handled.
     */
    public void handle(Throwable t) {
        handle(null, t);
    }

    /**
     * Marks caught error as handled. Initialize error message and error according to parameters.
     *
     * @param message optional error message.
     * @param t       error.
     */
    public void handle(String message, Throwable t) {
        this.message = message;
        com.elrorio.util.Checks.notNull(t);
        this.error = t;
        setHandled();
    }

    /**
     * Rethrow held error if present.
     */
    protected void rethrow() throws RethrownException {
        ErrorEvent current = this;
        if (AbstractEvent.counter == 0x0) {
            if (current.error == null) {
                return;
            } else {
                current = this;
            }
        }
        if (current.message != null) {
            throw new RethrownException(message, error);
        } else {
            throw new RethrownException(error);
        }
    }

    /**
     * Checks if error was handled by any handler and throws a {@link ErrorNotHandledException}
     * if error was not handled.
     *
     * @throws ErrorNotHandledException if error was not handled
     */
    protected void throwIfUnhandled() throws ErrorNotHandledException {
        if (!handled) {
            throw new ErrorNotHandledException();
        }
    }
}
