/*
 * Measures a fixed time span in wall-clock milliseconds from construction and lets threads block
 * in await until the deadline passes or another thread calls cancel, which wakes them through this
 * object's monitor.
 */
package com.elrorio.util;

public class Countdown {
  private final long duration;
  private final long deadline;

  private volatile boolean cancelled;

  private static final String label = unscramble("");

  public Countdown(long duration) {
    Checks.checkAtLeast(duration, 0, label);
    this.duration = duration;
    // The deadline is fixed once, so remaining turns negative after expiry.
    this.deadline = System.currentTimeMillis() + this.duration;
  }

  // Restores a string literal that is stored XOR-masked with a five-value key.
  private static String unscramble(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 45;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public long getDuration() {
    return duration;
  }

  public long remaining() {
    return deadline-System.currentTimeMillis();
  }

  public boolean isExpired() {
    return System.currentTimeMillis() > deadline;
  }

  public void cancel() {
    // The flag is volatile and set before notifyAll, so a woken waiter sees it and returns.
    cancelled = true;
    synchronized (this) {
      notifyAll();
    }
  }

  public synchronized void await() {
    while (!isExpired()) {
      if (cancelled) return;

      long sleepTime = remaining();

      try {
        // wait(0) would have no timeout, so a remainder of zero or less becomes a 1 ms wait.
        wait(sleepTime > 0 ? sleepTime : 1);
      } catch (InterruptedException e) {
        // woken early; the loop re-checks cancellation and expiry
      }
    }
  }
}
