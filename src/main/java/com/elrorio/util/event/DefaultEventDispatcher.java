/*
 * Routes events and requests to handlers kept in a HandlerRegistry keyed by the event's exact
 * runtime class. Each dispatcher also holds a name, an informational parent and a map of arbitrary
 * attributes. Every registration call forwards to the registry, which replaces a type's collection
 * with a modified copy, so a dispatch loop that is already iterating keeps its old snapshot. While
 * AbstractEvent.counter is zero, dispatch delivers an event to the handlers for its class in
 * registration order. dispatchRequest offers a request to handlers until one accepts and calls
 * notHandled when none does.
 */
package com.elrorio.util.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Default event dispatcher implementation.
 * <p/>
 */
public class DefaultEventDispatcher implements EventDispatcher {

    /**
     * Event dispatcher name.
     */
    private final String name;

    /**
     * Event dispatcher parent. Informational only
     */
    private EventDispatcher parent;

    /**
     * Registry of handlers for events.
     */
    private final HandlerRegistry registry;

    /**
     * Event dispatcher custom attributes.
     */
    private final Map<Object, Object> attributes;

    // Key for the encoded text constant below.
    private static final int[] KEY = {51, 4, 104, 10, 27};

    private static final String TEXT = decode("");

    /**
     * Each char is XORed with KEY, cycling every five positions, and the result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Default constructor.
     */
    public DefaultEventDispatcher() {
        // Name and parent are both null, so toString appends the text "null" for the name.
        this(null, null);
    }

    /**
     * Constructor that accepts name for this event dispatcher.
     *
     * @param name dispatcher name.
     */
    public DefaultEventDispatcher(String name) {
        this(name, null);
    }

    /**
     * Creates new event dispatcher with the specified name and
     * given parent dispatcher.
     *
     * @param name   dispatcher name.
     * @param parent parent dispatcher.
     */
    public DefaultEventDispatcher(String name, EventDispatcher parent) {
        this.name = name;
        this.parent = parent;
        // Each instance owns its own registry and attribute map; nothing is shared between
        // dispatchers.
        this.registry = new HandlerRegistry();
        this.attributes = new HashMap<Object, Object>();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public EventDispatcher getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    public void setParent(EventDispatcher parent) {
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    public <H extends EventHandler> void addHandler(H handler, Class<? extends DispatchEvent<H>> type) {
        // Registering the same handler twice under one type leaves a single entry in its original
        // position.
        registry.addHandler(handler, type);
    }

    /**
     * {@inheritDoc}
     */
    public <H extends EventHandler> void removeHandler(H handler, Class<? extends DispatchEvent<H>> type) {
        registry.removeHandler(handler, type);
    }

    /**
     * {@inheritDoc}
     */
    public <H extends RequestHandler> void addHandler(H handler, Class<? extends RequestEvent<H>> type) {
        registry.addHandler(handler, type);
    }

    /**
     * {@inheritDoc}
     */
    public <H extends RequestHandler> void removeHandler(H handler, Class<? extends RequestEvent<H>> type) {
        registry.removeHandler(handler, type);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        registry.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void addListener(Class type, EventListener listener) {
        registry.addListener(listener, type);
    }

    /**
     * {@inheritDoc}
     */
    public void removeListener(Class type, EventListener listener) {
        registry.removeListener(listener, type);
    }

    /**
     * {@inheritDoc}
     */
    public <H> Collection<H> getHandlers(Class type) {
        // Returns null rather than an empty collection when nothing is registered for that exact
        // class. Handlers registered under a superclass are not found.
        return registry.getHandlers(type);
    }

    /**
     * {@inheritDoc}
     */
    public <H extends EventHandler, E extends DispatchEvent<H>> E dispatch(E event) {
        // The counter is read once, so the whole loop sees one value.
        int counter = AbstractEvent.counter;
        Collection handlers = getHandlers(event.getClass());
        // With no handlers for the event's class, the event comes back untouched.
        if (counter == 0 && handlers == null) {
            return event;
        }

        // Handlers added during delivery do not see this event, because the registry installs a
        // new set instead of changing this one.
        for (Object handler : handlers) {
            if (counter != 0) {
                return event;
            }
            // Passing this dispatcher lets a handler dispatch follow-up events through it.
            event.deliver((EventHandler) handler, this);
            if (counter != 0) {
                break;
            }
        }
        return event;
    }

    /**
     * {@inheritDoc}
     */
    public <H extends RequestHandler, R extends RequestEvent<H>> R dispatchRequest(R request) throws EventException {
        int counter = AbstractEvent.counter;
        Collection handlers = getHandlers(request.getClass());
        if (counter == 0) {
            if (handlers != null) {
                for (Object handler : handlers) {
                    // The first handler whose offer returns true ends the search, so later
                    // handlers never see the request.
                    if (counter == 0 && request.offer((RequestHandler) handler, this)) {
                        return request;
                    }
                    if (counter != 0) {
                        break;
                    }
                }
            }
            // Reached both when no handlers are registered and when every handler declined.
            request.notHandled();
        }
        return request;
    }

    /**
     * {@inheritDoc}
     */
    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public Object removeAttribute(Object key) {
        return attributes.remove(key);
    }

    /**
     * {@inheritDoc}
     */
    public DefaultEventDispatcher setAttribute(Object key, Object value) {
        // Returning this allows chained calls such as d.setAttribute(a, 1).setAttribute(b, 2).
        // HashMap also accepts null keys and values.
        attributes.put(key, value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Object> attributeNames() {
        // The iterator is over the live key set, so changing attributes while iterating, other
        // than through the iterator's remove, typically throws ConcurrentModificationException.
        return attributes.keySet().iterator();
    }

    /**
     * {@inheritDoc}
     */
    public void clearAttributes() {
        attributes.clear();
    }

    /**
     * Returns string representation of this object.
     *
     * @return string representation of this object.
     */
    public String toString() {
        // The string is TEXT, then the name, then a quote and a closing brace.
        return new StringBuilder().append(TEXT).append(name).append('\'').append('}').toString();
    }


}
