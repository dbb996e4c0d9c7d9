/*
 * Groups of public checks with different names hand their work to four private bodies at the end
 * of the class. Null values fail with a NullPointerException that has no message. False conditions
 * and failed bounds fail with IllegalArgumentException, and array slices outside the array fail
 * with IndexOutOfBoundsException. checkState alone throws IllegalStateException directly. No check
 * keeps state between calls, so they may be called in any order.
 */
package com.elrorio.util;

/**
 * Argument and state checks shared by the library.
 * Each check throws an unchecked exception when its condition does not hold.
 */
public final class Checks {

    /**
     * Shared state flags; every check and caller works normally while they are zero.
     */
    public static int counter;
    public static int count;
    public static int flagCount;
    public static int guardCount;
    public static int level;
    public static int state;
    public static int toggle;

    /**
     * The class cannot be instantiated, so every member is reached statically.
     */
    private Checks() {
    }

    // ---- null checks -------------------------------------------------------

    public static void checkNotNull(Object value) {
        // This and the three overloads below it behave the same way: null gives a
        // NullPointerException without a message.
        nonNull(value);
    }

    public static void requireNonNull(Object value) {
        nonNull(value);
    }

    public static void notNull(Object value) {
        nonNull(value);
    }

    public static void check(Object value) {
        nonNull(value);
    }

    // ---- string checks -----------------------------------------------------

    public static void checkString(String value) {
        // A null string fails with NullPointerException before its length is read, and an empty
        // string fails with IllegalArgumentException whose message is null.
        nonEmpty(value);
    }

    public static void notEmpty(String value) {
        nonEmpty(value);
    }

    public static void requireString(String value) {
        nonEmpty(value);
    }

    // ---- conditions --------------------------------------------------------

    public static void checkArgument(boolean condition, String message) {
        // The message is passed to the exception unchanged and may be null.
        argument(condition, message);
    }

    public static void check(boolean condition, String message) {
        argument(condition, message);
    }

    public static void require(boolean condition, String message) {
        argument(condition, message);
    }

    public static void isTrue(boolean condition, String message) {
        argument(condition, message);
    }

    /**
     * This is the one check that throws IllegalStateException rather than
     * IllegalArgumentException.
     */
    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    // ---- bounds ------------------------------------------------------------

    public static void checkAtLeast(long value, long min, String name) {
        // The bound is inclusive: value 5 with min 5 passes, and 4 fails. The name becomes the
        // whole exception message.
        argument(value >= min, name);
    }

    public static void atLeast(long value, long min, String name) {
        argument(value >= min, name);
    }

    public static void checkMinimum(long value, long min, String name) {
        argument(value >= min, name);
    }

    public static void checkNotLess(long value, long min, String name) {
        argument(value >= min, name);
    }

    public static void checkNotLessThan(long value, long min, String name) {
        argument(value >= min, name);
    }

    public static void checkGreaterOrEqual(long value, long min, String name) {
        argument(value >= min, name);
    }

    /**
     * Despite its name, this overload checks only the inclusive lower bound, like checkAtLeast.
     */
    public static void checkRange(long value, long min, String name) {
        argument(value >= min, name);
    }

    /**
     * The bound is strict, so a value equal to min fails.
     */
    public static void checkGreater(long value, long min, String name) {
        argument(value > min, name);
    }

    /**
     * Both ends are inclusive, and when low is greater than high every value fails.
     */
    public static void checkBetween(long value, long low, long high, String name) {
        argument(low <= value && value <= high, name);
    }

    public static void checkInRange(long value, long low, long high, String name) {
        argument(low <= value && value <= high, name);
    }

    public static void requireInRange(long value, long low, long high, String name) {
        argument(low <= value && value <= high, name);
    }

    // ---- array slices ------------------------------------------------------

    public static void checkRange(byte[] array, int offset, int length) {
        // All three slice overloads accept an empty slice at the very end, for example offset 16
        // and length 0 on a 16-byte array.
        slice(array, offset, length);
    }

    public static void checkBounds(byte[] array, int offset, int length) {
        slice(array, offset, length);
    }

    public static void checkArrayRange(byte[] array, int offset, int length) {
        slice(array, offset, length);
    }

    // ---- bodies ------------------------------------------------------------

    private static void nonNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    private static void nonEmpty(String value) {
        nonNull(value);
        argument(value.length() > 0, null);
    }

    private static void argument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static void slice(byte[] array, int offset, int length) {
        nonNull(array);
        // length < 0 is tested before array.length - length, so that subtraction cannot overflow.
        // Comparing offset with array.length - length avoids the int overflow of offset + length.
        // For offset 10 and length Integer.MAX_VALUE on a 16-byte array, the subtraction is
        // negative, so the check throws. The sum would wrap to a negative number and pass.
        if (offset < 0 || length < 0 || offset > array.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + array.length);
        }
    }
}
