package com.elrorio.inet.file;

/**
 * Flags used to open a file object. The values are the open flags
 * (<code>SSH_FXF_*</code>) of the SFTP protocol.
 */
public class JFileOpenFlags {

    /**
     * Bit values, combined with |. They equal the SFTP open flags, so they can be sent unchanged.
     */
    public static final int READ = 0x1;
    public static final int WRITE = 0x2;
    public static final int CREATE = 0x8;
    public static final int TRUNCATE = 0x10;

    private final int flags;

    /**
     * Creates open flags.
     *
     * @param flags combination of <code>READ</code>, <code>WRITE</code>,
     *   <code>CREATE</code> and <code>TRUNCATE</code>
     */
    public JFileOpenFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Gets the flags.
     *
     * @return combination of the flags
     */
    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        // Hex without a prefix. Example: WRITE|CREATE|TRUNCATE is 0x1a and prints as 1a.
        return Integer.toHexString(flags);
    }
}
