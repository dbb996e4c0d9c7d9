package com.elrorio.util;

/**
 * A text format for binary data.
 */
public interface Format {
}
