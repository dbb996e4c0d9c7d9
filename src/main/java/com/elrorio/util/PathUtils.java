package com.elrorio.util;

import java.io.File;

/**
 * Path helpers used by the transfer items.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Returns the path of the file's parent directory relative to the base directory.
     *
     * @param base the base directory.
     * @param file the file.
     * @return <code>""</code> when the file is directly under base, <code>null</code> when it is not below base.
     * @see FileTreeUtils#getRelativeParentPath(File, File)
     */
    public static String getRelativePath(File base, File file) {
        // Gives the parent's path, not the file's: base /a with /a/b/c.txt gives "b".
        return FileTreeUtils.getRelativeParentPath(base, file);
    }

    /**
     * Same as {@link #getRelativePath(File, File)}.
     *
     * @param base the base directory.
     * @param file the file.
     * @return the relative path of the file's parent, <code>""</code> or <code>null</code>.
     */
    public static String relativePath(File base, File file) {
        // Same result as getRelativePath(File, File).
        return FileTreeUtils.getRelativeParentPath(base, file);
    }
}
