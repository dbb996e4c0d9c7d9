package com.elrorio.util;

/**
 * An exception that carries another exception as its cause.
 */
public interface ExceptionWrapper {

    /**
     * Returns the wrapped exception.
     *
     * @return the wrapped exception, or <code>null</code>.
     */
    Exception getException();
}
