package com.elrorio.inet.file;

/**
 * Type of a file object, in the order of the SFTP (v4) type byte, which starts at 1.
 */
public enum JFileType {
    /**
     * The SFTP type byte is the ordinal plus one, so reordering changes that mapping.
     */
    REGULAR,
    DIRECTORY,
    SYMBOLIC,
    SPECIAL,
    UNKNOWN
}
