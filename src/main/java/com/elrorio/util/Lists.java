package com.elrorio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public final class Lists {

    private Lists() {
    }

    /**
     * Creates a new empty list.
     *
     * @return a new modifiable list.
     */
    public static <T> List<T> newList() {
        // A new list on each call; nothing is shared between callers.
        return new ArrayList<T>();
    }
}
