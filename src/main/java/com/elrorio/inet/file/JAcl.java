package com.elrorio.inet.file;

/**
 * Access control list entry of a file object.
 */
public class JAcl {

    /**
     * Access mask of an ACL entry.
     */
    public static class Mask {
    }
}
