/*
 * Event wrapping an `Exception` for a `TerminalListener`, dispatched through `onExceptionEvent`.
 * The public static `guard` is shared with `CommandEvent`. When `guard` is 0 the constructor
 * rejects null and stores the exception. When it is nonzero the constructor does neither, so
 * `getException` returns null.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public class ExceptionEvent implements TerminalEvent {

    private Exception exception;
    /**
     * Public and mutable, so a change by any code affects every later construction here and in
     * `CommandEvent`.
     */
    public static int guard;
    private static final String message;

    public ExceptionEvent(Exception exception) {
        // The null check and the assignment both sit inside this branch, so a nonzero guard
        // accepts a null argument without error.
        if (guard == 0) {
            if (exception == null) {
                throw new NullPointerException(message);
            }
            this.exception = exception;
        }
    }

    public Exception getException() {
        return exception;
    }

    public void accept(TerminalListener listener) {
        listener.onExceptionEvent(this);
    }


    // Decodes the XOR-encoded message constant.
    static {
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            // Same position-modulo-5 cycle as in `CommandEvent` but with its own keys: positions
            // 0, 5, 10… use 35, and position 9 uses 91.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 91;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        message = new String(charArray).intern();
    }
}
