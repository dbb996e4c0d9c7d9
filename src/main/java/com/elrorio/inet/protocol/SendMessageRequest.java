/*
 * Asks the session's handlers to send a wrapped Message. The constructor rejects a null message,
 * fire dispatches to each Handler and then runs checkHandled. fire returns this request, so the
 * call can be chained.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.Checks;
import com.elrorio.util.event.EventException;
import com.elrorio.util.event.EventHandler;

public class SendMessageRequest extends AbstractSessionRequest {

    private final Message message;

    public SendMessageRequest(Session session, Message message) {
        super(session);
        Checks.checkNotNull(message);
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public void setHandled() {
        super.setHandled();
    }

    public SendMessageRequest fire() throws EventException {
        dispatch();
        checkHandled();
        return this;
    }

    /**
     * Casts each handler to SendMessageRequest.Handler, so a dispatcher holding any other handler
     * type throws ClassCastException here.
     */
    @Override
    protected void accept(EventHandler handler) {
        ((Handler) handler).handle(this);
    }

    public interface Handler extends EventHandler
    {

        public abstract void handle(SendMessageRequest request);
    }
}
