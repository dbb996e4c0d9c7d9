/*
 * Contract for a connection: creation time, local and remote endpoints, a key-to-value attribute
 * map with generic typed access, and close state.
 */
package com.elrorio.util.net;

import java.util.Iterator;

public interface Connection {

    long getCreationTime();

    Endpoint getLocalAddress();

    Endpoint getRemoteAddress();

    <T> T getAttribute(Object key);

    <T> void setAttribute(Object key, T value);

    <T> T removeAttribute(Object key);

    /**
     * The Iterator is raw, so this interface does not fix its element type.
     */
    Iterator getAttributesIterator();

    boolean isClosed();

    void close();
}
