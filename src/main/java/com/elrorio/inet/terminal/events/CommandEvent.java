/*
 * Immutable event holding two non-null strings, the canonical form and the value, which `accept`
 * hands to a `TerminalListener` by calling `onCommandEvent` with itself. The constructor reads the
 * public static `ExceptionEvent.guard` and, when it is nonzero, bumps the shared static
 * `Checks.counter`. The exception message is built once in the static initializer.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;
import com.elrorio.util.Checks;

public class CommandEvent implements TerminalEvent {

    private final String canonicalForm;
    private final String value;
    private static final String message;

    /**
     * A null for either argument throws `NullPointerException` carrying `message` before any field
     * is assigned, so a constructed event never holds a null.
     */
    public CommandEvent(String canonicalForm, String value) {
        int guard = ExceptionEvent.guard;
        if (null == canonicalForm || value == null) {
            throw new NullPointerException(message);
        }
        this.canonicalForm = canonicalForm;
        this.value = value;
        // The counter changes only when the guard is nonzero: with guard 0 nothing happens, and
        // with any other value `Checks.counter` rises by exactly one per construction.
        if (guard != 0) {
            int counter = Checks.counter;
            counter++;
            Checks.counter = counter;
        }
    }

    public String getCanonicalForm() {
        return canonicalForm;
    }

    public String getValue() {
        return value;
    }

    /**
     * Double dispatch: the listener's handler is chosen by this event type, so callers can hold a
     * plain `TerminalEvent`.
     */
    public void accept(TerminalListener listener) {
        listener.onCommandEvent(this);
    }


    // Decodes the XOR-encoded message constant.
    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            // The key depends on the position modulo 5, so indices 0, 5 and 10 share key 19; for
            // example, i = 7 gives 7 % 5 = 2 and key 113.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 126;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        message = new String(charArray).intern();
    }
}
