package com.elrorio.util;

import java.io.Serializable;

/**
 * A counter over the values from start to end.
 */
public class Sequence implements Serializable {

    private final long start;
    private final long end;
    private final boolean cyclic;
    private long current;

    /**
     * Creates the sequence at its start value.
     *
     * @param start  the first value.
     * @param end    the last value.
     * @param cyclic whether the counter goes back to start after end.
     */
    public Sequence(long start, long end, boolean cyclic) {
        this.start = start;
        this.end = end;
        this.cyclic = cyclic;
        this.current = start;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getCurrent() {
        return current;
    }

    /**
     * Moves to the next value; after end a cyclic sequence goes back to start.
     */
    public void advance() {
        // Cyclic with 1..3 runs 1, 2, 3, 1. A non-cyclic sequence keeps counting past end, and
        // start > end with cyclic stays at start.
        current = (current >= end && cyclic) ? start : current + 1;
    }

    /**
     * Same as {@link #advance()}.
     */
    public void step() {
        advance();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Sequence)) {
            return false;
        }
        Sequence other = (Sequence) o;
        // The position is part of equality, so a sequence stops equalling its copy once either one
        // advances.
        return start == other.start && end == other.end && cyclic == other.cyclic && current == other.current;
    }

    public int hashCode() {
        // Uses the current value, so the hash changes on advance; a Sequence in a hash set or used
        // as a map key is not found after it moves.
        return (int) (start ^ (end >>> 32) ^ end ^ current);
    }

    public String toString() {
        return "[" + start + ".." + end + "] " + current;
    }
}
