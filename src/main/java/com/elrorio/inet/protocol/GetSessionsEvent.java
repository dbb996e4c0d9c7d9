/*
 * Collects sessions from whichever handlers respond. fire dispatches the event, each Handler's
 * handle receives it and may call addSession, and the caller then reads the accumulated set
 * through getSessions. Every Session is itself such a Handler.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.Checks;
import com.elrorio.util.event.AbstractEvent;
import com.elrorio.util.event.EventDispatcher;
import com.elrorio.util.event.EventHandler;

import java.util.HashSet;
import java.util.Set;

public class GetSessionsEvent extends AbstractEvent {

    /**
     * A HashSet, so a session added more than once is kept once, by its equals. getSessions
     * returns this same instance rather than a copy.
     */
    private final Set sessions = new HashSet();

    public GetSessionsEvent(EventDispatcher parent) {
        super(parent);
    }

    public void addSession(Session session) {
        // A null session is rejected by Checks before it reaches the set.
        Checks.checkNotNull(session);
        sessions.add(session);
    }

    /**
     * Returns the sessions the handlers added.
     *
     * @return the sessions added while the event was fired
     */
    public Set getSessions() {
        return sessions;
    }

    public void fire() {
        dispatch();
    }

    /**
     * Each registered handler is cast to Handler, so a handler of any other type fails here with
     * ClassCastException.
     */
    @Override
    protected void accept(EventHandler handler) {
        ((Handler)handler).handle(this);
    }

    public interface Handler extends EventHandler
    {

        public abstract void handle(GetSessionsEvent event);
    }
}
