package com.elrorio.util;

/**
 * Marks a class of the library's public surface.
 */
public @interface Marker {
}
