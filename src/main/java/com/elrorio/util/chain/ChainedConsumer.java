package com.elrorio.util.chain;

/**
 * Consumer that hands each value to two consumers, in order.
 *
 * @param <V> the type of the values.
 */
public class ChainedConsumer<V> extends Consumer<V> {

    private final Consumer<V> first;
    private final Consumer<? super V> second;

    public ChainedConsumer(Consumer<V> first, Consumer<? super V> second) {
        this.first = first;
        this.second = second;
    }

    public void accept(V value) {
        // The first consumer always runs first; if it throws, the second never sees the value.
        first.accept(value);
        second.accept(value);
    }
}
