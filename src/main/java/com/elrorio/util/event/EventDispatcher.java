package com.elrorio.util.event;

import java.util.Collection;
import java.util.Iterator;

/**
 * <code>EventDispatcher</code> serves as a root class for dispatching events
 * and allowing to register handlers to handle them.
 * <p/>
 */
public interface EventDispatcher {

    /**
     * Returns name of this event dispatcher.
     *
     * @return name of this event dispatcher.
     */
    String getName();

    /**
     * Returns parent event dispatcher if any.
     *
     * @return parent event dispatcher if any.
     */
    EventDispatcher getParent();

    /**
     * Sets parent event dispatcher.
     *
     * @param parent parent event dispatcher.
     */
    void setParent(EventDispatcher parent);

    /**
     * Adds specified <code>handler</code> to this event dispatcher under
     * specified <code>type</code>.
     *
     * @param <H>     handler type.
     * @param handler dispatcher handler.
     * @param type    handler registration type.
     */
    <H extends EventHandler> void addHandler(H handler, Class<? extends DispatchEvent<H>> type);

    /**
     * Removes specified <code>handler</code> from this event dispatcher under
     * specified <code>type</code>.
     *
     * @param <H>     handler type.
     * @param handler dispatcher handler.
     * @param type    handler registration type.
     */
    <H extends EventHandler> void removeHandler(H handler, Class<? extends DispatchEvent<H>> type);

    /**
     * Adds specified <code>handler</code> to this event dispatcher under
     * specified <code>type</code> to handle request events of specified
     * request type.
     *
     * @param <H>     handler type.
     * @param handler dispatcher handler.
     * @param type    handler registration type.
     */
    <H extends RequestHandler> void addHandler(H handler, Class<? extends RequestEvent<H>> type);

    /**
     * Removes specified <code>handler</code> from this event dispatcher
     * bound to specified <code>type</code>.
     *
     * @param <H>     listener type.
     * @param handler dispatcher listener.
     * @param type    attached event.
     */
    <H extends RequestHandler> void removeHandler(H handler, Class<? extends RequestEvent<H>> type);

    /**
     * Clears all event handlers and listeners.
     */
    void clear();

    /**
     * Registers {@link EventListener event listener} to this event dispatcher
     * based on event type.
     *
     * @param type     event type.
     * @param listener event listener.
     */
    void addListener(Class type, EventListener listener);

    /**
     * Deregisters <code>EventListener</code> from this event dispatcher
     * based on event type.
     *
     * @param type     event type.
     * @param listener event listener.
     */
    void removeListener(Class type, EventListener listener);

    /**
     * Returns all event listeners and handlers associated with specified type.
     *
     * @param <H>  listener and handlers type.
     * @param type event type.
     * @return all event listeners and handlers associated with specified type.
     */
    <H> Collection<H> getHandlers(Class type);

    /**
     * Dispatches specified event and handles it by all registered
     * handlers for its type.
     *
     * @param <E>   event type.
     * @param event event to dispatch and handle.
     * @return the dispatched event.
     */
    <H extends EventHandler, E extends DispatchEvent<H>> E dispatch(E event);

    /**
     * Offers specified request to the handlers registered for its type
     * and returns the request instance.
     *
     * @param <R>     request type.
     * @param request event request.
     * @return the request instance.
     * @throws EventException if request could not be processed.
     */
    <H extends RequestHandler, R extends RequestEvent<H>> R dispatchRequest(R request) throws EventException;

    /**
     * Returns attribute value from given dispatcher
     * under specified key.
     *
     * @param key attribute key
     * @return attribute under this key
     */
    Object getAttribute(Object key);

    /**
     * Removes attribute from dispatcher.
     *
     * @param key attribute key
     */
    Object removeAttribute(Object key);

    /**
     * Sets attribute value to dispatcher.
     *
     * @param key   attribute key
     * @param value attribute value
     * @return this dispatcher
     */
    EventDispatcher setAttribute(Object key, Object value);

    /**
     * Gets all attribute names from dispatcher.
     *
     * @return iterator over attribute names
     */
    Iterator<Object> attributeNames();

    /**
     * Clears all attributes from dispatcher.
     */
    void clearAttributes();
}
