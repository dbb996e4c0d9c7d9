/*
 * Defines three small event kinds to check the dispatcher. Ping is delivered to the handlers
 * registered for its class and stops reaching one once it is removed. Ask is offered to request
 * handlers and fails with UnhandledEventException, carrying the event, when none returns true.
 * Note is an AbstractEvent that dispatches itself to listeners and must be marked handled, or
 * checkHandled throws UnhandledEventError.
 */
package com.elrorio.util.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DefaultEventDispatcherTest {

    interface PingHandler extends EventHandler {
        void ping(Ping event);
    }

    static class Ping extends DispatchEvent<PingHandler> {
        /**
         * The dispatcher passes the base EventHandler type, so the cast relies on the handler
         * having been registered for Ping.class.
         */
        protected void deliver(EventHandler handler, EventDispatcher dispatcher) {
            ((PingHandler) handler).ping(this);
        }
    }

    interface AskHandler extends RequestHandler {
        boolean ask(Ask request);
    }

    static class Ask extends RequestEvent<AskHandler> {
        protected boolean offer(RequestHandler handler, EventDispatcher dispatcher) {
            return ((AskHandler) handler).ask(this);
        }
    }

    interface NoteListener extends EventListener {
        void note(Note event);
    }

    static class Note extends AbstractEvent {
        Note(EventDispatcher dispatcher) {
            super(dispatcher);
        }

        protected void accept(EventHandler listener) {
            ((NoteListener) listener).note(this);
            // Marks the note handled so that checkHandled in fire passes; with no listener
            // registered nothing sets the flag and fire throws.
            setHandled();
        }

        void fire() {
            dispatch();
            checkHandled();
        }
    }

    @Test
    void deliversEventsAndReportsUnhandledOnes() throws Exception {
        DefaultEventDispatcher dispatcher = new DefaultEventDispatcher("test");
        List<Object> seen = new ArrayList<>();
        PingHandler handler = seen::add;
        dispatcher.addHandler(handler, Ping.class);
        Ping ping = dispatcher.dispatch(new Ping());
        assertEquals(List.of(ping), seen);

        dispatcher.removeHandler(handler, Ping.class);
        dispatcher.dispatch(new Ping());
        assertEquals(1, seen.size());

        Ask ask = new Ask();
        UnhandledEventException e = assertThrows(UnhandledEventException.class, () -> dispatcher.dispatchRequest(ask));
        assertSame(ask, e.getEvent());

        AskHandler no = r -> false;
        // seen.add returns true, so this handler accepts the request and also records it.
        AskHandler yes = r -> seen.add(r);
        dispatcher.addHandler(no, Ask.class);
        // A handler that returns false leaves the request unhandled.
        assertThrows(UnhandledEventException.class, () -> dispatcher.dispatchRequest(new Ask()));
        dispatcher.addHandler(yes, Ask.class);
        Ask answered = dispatcher.dispatchRequest(new Ask());
        // seen already holds the ping at index 0, so the accepted request is at index 1.
        assertSame(answered, seen.get(1));
    }

    @Test
    void abstractEventReachesListenersOrFailsUnhandled() {
        DefaultEventDispatcher dispatcher = new DefaultEventDispatcher();
        assertThrows(UnhandledEventError.class, () -> new Note(dispatcher).fire());

        List<Note> seen = new ArrayList<>();
        NoteListener listener = seen::add;
        dispatcher.addListener(Note.class, listener);
        Note note = new Note(dispatcher);
        note.fire();
        assertEquals(List.of(note), seen);
    }
}
