package com.elrorio.inet.file;

/**
 * UNIX-like permissions and type of a file object.
 */
public class JFilePermissions {

    /**
     * Octal. S_IFMT masks the type bits. S_IFOTHER is written for SPECIAL, and any unlisted type
     * bits read back as SPECIAL.
     */
    private static final int S_IFMT = 0170000;
    private static final int S_IFDIR = 0040000;
    private static final int S_IFREG = 0100000;
    private static final int S_IFLNK = 0120000;
    private static final int S_IFOTHER = 0010000;
    private static final String RWX = "rwxrwxrwx";

    private final JFileType type;
    private final int mode;

    /**
     * Creates permissions from a POSIX mode; its <code>S_IFMT</code> bits give the type.
     *
     * @param mode POSIX mode
     */
    public JFilePermissions(int mode) {
        this.type = toType(mode);
        this.mode = mode;
    }

    /**
     * Creates permissions with the specified type.
     *
     * @param type file type
     * @param mode permission bits (<code>07777</code>)
     */
    public JFilePermissions(JFileType type, int mode) {
        this.type = type;
        // Keeps only the low 12 bits (permissions, setuid, setgid, sticky) and takes the type bits
        // from type. Example: REGULAR with 0644 gives 0100644.
        this.mode = toTypeBits(type) | (mode & 07777);
    }

    private static JFileType toType(int mode) {
        switch (mode & S_IFMT) {
            // No type bits at all means UNKNOWN, not SPECIAL.
            case 0:
                return JFileType.UNKNOWN;
            case S_IFDIR:
                return JFileType.DIRECTORY;
            case S_IFREG:
                return JFileType.REGULAR;
            case S_IFLNK:
                return JFileType.SYMBOLIC;
            default:
                return JFileType.SPECIAL;
        }
    }

    /**
     * Gets the file type.
     *
     * @return file type
     */
    public JFileType getType() {
        return type;
    }

    private static int toTypeBits(JFileType type) {
        switch (type) {
            case DIRECTORY:
                return S_IFDIR;
            case REGULAR:
                return S_IFREG;
            case SYMBOLIC:
                return S_IFLNK;
            case SPECIAL:
                return S_IFOTHER;
            default:
                // UNKNOWN writes no type bits, so it reads back as UNKNOWN.
                return 0;
        }
    }

    /**
     * Gets the POSIX mode, type bits included.
     *
     * @return POSIX mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Returns permissions in UNIX style, such as <code>drwxr-xr-x</code>.
     *
     * @return permissions in UNIX style
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Special and unknown types print '-', the same as regular files.
        sb.append(type == JFileType.DIRECTORY ? 'd' : type == JFileType.SYMBOLIC ? 'l' : '-');
        for (int i = 0; i < RWX.length(); i++) {
            // 0400 >> i walks the nine bits from owner read to others execute. Example: mode 0755
            // prints rwxr-xr-x.
            sb.append((mode & (0400 >> i)) != 0 ? RWX.charAt(i) : '-');
        }
        return sb.toString();
    }
}
