package com.elrorio.util;

/**
 * Simple stopwatch used to time operations.
 */
public class Stopwatch {
  public final long startTime;
  
  private static final String label = unscramble("");
  
  /**
   * Creates a new Stopwatch.
   *
   * @param startTime start time in milliseconds
   */
  public Stopwatch(long startTime) {
    this.startTime = startTime;
  }

  /**
   * Creates a new Stopwatch.
   */
  public Stopwatch() {
    this(System.currentTimeMillis());
  }

  // Restores a string literal that is stored XOR-masked with a five-value key.
  private static String unscramble(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 113;
          break;
        case 2:
          key = 96;
          break;
        case 3:
          key = 6;
          break;
        default:
          key = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Returns the elapsed time.
   * @return the elapsed time in milliseconds.
   */
  public long elapsed() {
    return System.currentTimeMillis()-startTime;
  }

  /**
   * @return String representation of this Stopwatch.
   */
  @Override
  public String toString() {
    return label+startTime+'}';
  }

}
