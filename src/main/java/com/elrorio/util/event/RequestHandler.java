package com.elrorio.util.event;

/**
 * Marker interface of the handlers of requests.
 */
public interface RequestHandler {
}
