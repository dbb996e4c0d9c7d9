package com.elrorio.inet.file;

/**
 * Access control list entry of a file object.
 */
public class JAcl {

    /**
     * Access mask of an ACL entry.
     */
    public static class Mask {

        private final int value;

        /**
         * Creates a mask with the specified bits.
         *
         * @param value mask bits
         */
        public Mask(int value) {
            this.value = value;
        }

        /**
         * Gets the mask bits.
         *
         * @return mask bits
         */
        public int getValue() {
            return value;
        }
    }
}
