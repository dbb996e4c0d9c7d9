package com.elrorio.inet.protocol;

import com.elrorio.util.event.AbstractEvent;

/**
 * Base class for requests and messages dispatched through a {@link Session}.
 */
public abstract class AbstractSessionRequest extends AbstractEvent {

    /**
     * Shared state flag; zero on the normal path.
     */
    public static int flag;

    /**
     * Creates a request dispatched through the given session.
     *
     * @param session the session that dispatches this request
     */
    protected AbstractSessionRequest(Session session) {
        super(session);
    }
}
