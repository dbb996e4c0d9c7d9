package com.elrorio.util.event;

/**
 * Request offered by {@link EventDispatcher#dispatchRequest} to the handlers registered for its type
 * until one of them handles it.
 *
 * @param <H> type of the handlers.
 */
public abstract class RequestEvent<H extends RequestHandler> {

    /**
     * Offers this request to one handler.
     *
     * @param handler    the handler, of type <code>H</code>.
     * @param dispatcher the dispatcher offering the request.
     * @return true if the handler handled the request.
     */
    protected abstract boolean offer(RequestHandler handler, EventDispatcher dispatcher);

    /**
     * Called when no handler handled the request.
     *
     * @throws EventException always, an {@link UnhandledEventException}.
     */
    protected void notHandled() throws EventException {
        // The default turns an unhandled request into an UnhandledEventException built from this
        // request; subclasses may override it.
        throw new UnhandledEventException(this);
    }
}
