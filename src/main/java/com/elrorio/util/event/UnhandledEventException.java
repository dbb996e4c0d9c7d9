package com.elrorio.util.event;

/**
 * Exception thrown when no handler handled an event.
 */
public class UnhandledEventException extends EventException {

    // Key for the encoded text constant below.
    private static final int[] KEY = {59, 52, 11, 82, 59};

    private static final String TEXT = decode("");

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Creates new <code>UnhandledEventException</code> with specified <code>Event</code> object.
     *
     * @param event event that caused this exception.
     */
    public UnhandledEventException(RequestEvent event) {
        super(event);
    }

    /**
     * Returns string representation of this object.
     *
     * @return string representation of this object.
     */
    public String toString() {
        return TEXT + super.toString();
    }

}
