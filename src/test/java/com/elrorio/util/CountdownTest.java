/*
 * Checks that cancel on a finished Countdown leaves no interrupt flag set on the caller, and that
 * cancel wakes a thread blocked in await.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CountdownTest {

    @Test
    void cancelWakesTheWaiterAndLeavesLaterWorkAlone() throws Exception {
        Countdown done = new Countdown(0);
        done.await();
        done.cancel();
        // Thread.interrupted also clears the flag, so later tests on this thread are unaffected.
        assertFalse(Thread.interrupted());

        // Long enough that only cancel can end the wait within the 5 second join.
        Countdown waiting = new Countdown(60000);
        Thread waiter = new Thread(waiting::await);
        waiter.start();
        Thread.sleep(100);
        waiting.cancel();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
