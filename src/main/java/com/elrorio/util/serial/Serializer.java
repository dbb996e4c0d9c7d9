package com.elrorio.util.serial;

/**
 * Marks a class that writes and reads values of type <code>T</code> in binary form.
 *
 * @param <T> the type of the values.
 */
public interface Serializer<T> {
}
