/*
 * Wraps a Sequence built from a start, an end and a true flag, and hands its values out one at a
 * time. nextValue and nextStep both return the current value and only then move the counter, by
 * advance or step. Both lock this object, so two threads cannot read the same current value before
 * it moves.
 */
package com.elrorio.util;

import java.io.Serializable;

public final class LongSequenceRange implements Serializable {

    private Sequence counter;

    public LongSequenceRange(long start, long end) {
        counter = new Sequence(start, end, true);
    }

    /**
     * Only the bounds are copied, so the new range gets a fresh Sequence and not the source's
     * current position.
     */
    public LongSequenceRange(LongSequenceRange sr) {
        this(sr.getStart(), sr.getEnd());
    }

    public long getStart() {
        return counter.getStart();
    }

    public long getEnd() {
        return counter.getEnd();
    }

    public synchronized long nextValue() {
        long cur = counter.getCurrent();
        counter.advance();
        return cur;
    }

    public synchronized long nextStep() {
        long cur = counter.getCurrent();
        counter.step();
        return cur;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LongSequenceRange sequenceRange = (LongSequenceRange) o;
        if (!counter.equals(sequenceRange.counter)) {
            return false;

        }
        return true;
    }

    public int hashCode() {
        return counter.hashCode();
    }

    public String toString() {
        return counter.toString();
    }
}
