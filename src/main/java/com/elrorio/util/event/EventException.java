package com.elrorio.util.event;

/**
 * Event-specific exception class.
 * <p/>
 */
public class EventException extends Exception {

    private final RequestEvent event;

    // Key for the encoded text constants below.
    private static final int[] KEY = {38, 86, 105, 1, 80};

    private static final String[] TEXT = {decode(""), decode("")};

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Creates new <code>EventException</code> with specified <code>Event</code> object.
     *
     * @param event event which cause exception.
     */
    public EventException(RequestEvent event) {
        this(event, null, null);
    }

    /**
     * Creates new <code>EventException</code> with specified <code>Event</code> object
     * and exception description message.
     *
     * @param event   event which cause exception.
     * @param message exception description message.
     */
    public EventException(RequestEvent event, String message) {
        this(event, message, null);
    }

    /**
     * Creates new <code>EventException</code> with specified <code>Event</code> object,
     * exception description message and another exception which is a cause of this one.
     *
     * @param event   event which cause exception.
     * @param message exception description message.
     * @param cause   exception which is a cause of this one.
     */
    public EventException(RequestEvent event, String message, Throwable cause) {
        super(message, cause);
        this.event = event;
    }

    /**
     * Creates new <code>EventException</code> with specified <code>Event</code> object
     * and exception which is a cause of this one.
     *
     * @param event event which cause exception.
     * @param cause exception which is a cause of this one.
     */
    public EventException(RequestEvent event, Throwable cause) {
        this(event, cause != null ? cause.toString() : null, cause);
    }

    /**
     * Returns <code>Event</code> object which cause an exception.
     *
     * @return <code>Event</code> object which cause an exception.
     */
    public RequestEvent getEvent() {
        return event;
    }

    /**
     * Returns string representation of this object.
     *
     * @return string representation of this object.
     */
    public String toString() {
        return TEXT[0] + event + TEXT[1] + super.toString();
    }

}
