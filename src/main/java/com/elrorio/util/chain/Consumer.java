/*
 * Abstract one-value callback; andThen returns a ChainedConsumer built from this consumer and the
 * given one.
 */
package com.elrorio.util.chain;

public abstract class Consumer<V> {

    public static int guardCount;

    public Consumer<V> andThen(Consumer<? super V> that) {
        return new ChainedConsumer<>(this, that);
    }

    public abstract void accept(V value);
}
