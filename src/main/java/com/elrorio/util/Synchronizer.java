package com.elrorio.util;

/**
 * A boolean state that threads can wait on. Changes notify all waiters on this object's monitor.
 */
public class Synchronizer {

    private boolean state;

    /**
     * Creates the synchronizer with the given state.
     *
     * @param initial the initial state.
     */
    public Synchronizer(boolean initial) {
        this.state = initial;
    }

    /**
     * Sets the state and wakes every waiting thread.
     *
     * @param state the new state.
     */
    public synchronized void set(boolean state) {
        this.state = state;
        notifyAll();
    }

    public synchronized boolean isSet() {
        return state;
    }

    public synchronized boolean isCleared() {
        return !state;
    }

    /**
     * Waits until the state is set.
     *
     * @param timeout the longest wait in milliseconds; 0 waits without limit.
     * @return true if the state is set.
     */
    public boolean waitSet(long timeout) {
        return await(true, timeout);
    }

    /**
     * Waits until the state is set.
     */
    public void waitSet() {
        await(true, 0);
    }

    /**
     * Waits until the state is cleared.
     *
     * @param timeout the longest wait in milliseconds; 0 waits without limit.
     * @return true if the state is cleared.
     */
    public boolean waitCleared(long timeout) {
        return await(false, timeout);
    }

    /**
     * Waits until the state is cleared.
     */
    public void waitCleared() {
        await(false, 0);
    }

    private synchronized boolean await(boolean wanted, long timeout) {
        // The deadline is only used when timeout is nonzero; with 0 the wait has no limit.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            // State is checked again after every wake, because wait can return early or the state
            // can change back before this thread runs.
            while (state != wanted) {
                long left = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    break;
                }
                // A left of 0 waits with no limit, which is only reached when timeout is 0.
                wait(left);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends, so the result may be false.
            Thread.currentThread().interrupt();
        }
        return state == wanted;
    }
}
