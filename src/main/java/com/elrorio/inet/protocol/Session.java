/*
 * Contract for a session: it holds a replaceable Connection, dispatches events, answers
 * get-sessions and close-sessions events, and tracks its own lifetime through close and isClosed.
 */
package com.elrorio.inet.protocol;

import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.event.EventDispatcher;

public interface Session extends EventDispatcher, GetSessionsEvent.Handler, CloseSessionsEvent$Handler {

    public abstract Connection getConnection();

    public abstract void setConnection(Connection connection);

    public abstract void close();

    public abstract boolean isClosed();
}
