package com.elrorio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Vector;

/**
 * Helpers for directory trees. The relative path helpers work on the path names alone
 * (unless a canonical form is asked for), so they serve remote paths held in <code>File</code> objects too.
 */
public final class FileTreeUtils {

    private FileTreeUtils() {
    }

    /**
     * Lists the regular files below the root, recursively.
     *
     * @param root the root directory.
     * @return the paths (<code>String</code>) of the files.
     */
    public static Vector listFiles(File root) {
        Vector result = new Vector();
        collect(root, result, true);
        return result;
    }

    /**
     * Lists the directories below the root, recursively, each before its contents.
     *
     * @param root the root directory.
     * @return the paths (<code>String</code>) of the directories.
     */
    public static Vector listDirectories(File root) {
        Vector result = new Vector();
        collect(root, result, false);
        return result;
    }

    private static void collect(File dir, Vector result, boolean files) {
        // Null for a non-directory or on an I/O error; that subtree then adds nothing. The root
        // itself is never listed.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Order follows File.listFiles and is not sorted.
        for (int i = 0; i < children.length; i++) {
            File child = children[i];
            if (child.isDirectory()) {
                if (!files) {
                    result.addElement(child.getPath());
                }
                collect(child, result, files);
            } else if (files && child.isFile()) {
                result.addElement(child.getPath());
            }
        }
    }

    /**
     * Returns the path of the file's parent directory relative to the base directory.
     *
     * @param base the base directory.
     * @param file the file.
     * @return <code>""</code> when the file is directly under base, <code>null</code> when it is not below base.
     */
    public static String getRelativeParentPath(File base, File file) {
        // A file with no parent, such as a root, gives null.
        return relative(absolute(base), absolute(file).getParent());
    }

    /**
     * Returns the path of <code>f</code> relative to the root directory.
     *
     * @param root      the root directory.
     * @param f         the file or directory.
     * @param canonical whether both paths are first made canonical (which reads the file system).
     * @return <code>""</code> when <code>f</code> is the root, <code>null</code> when it is not below root.
     * @throws IOException if a canonical path cannot be worked out.
     */
    public static String getRelativePath(File root, File f, boolean canonical) throws IOException {
        if (canonical) {
            // Resolves symbolic links, so two different names of one place can still compare
            // equal.
            return relative(root.getCanonicalFile().toPath(), f.getCanonicalFile().toPath());
        }
        return relative(absolute(root), absolute(f));
    }

    private static Path absolute(File file) {
        // Resolved against the working directory, and "." and ".." are removed by name alone.
        return file.getAbsoluteFile().toPath().normalize();
    }

    private static String relative(Path base, Path path) {
        // Compares whole name elements, so /a/bc is not below /a/b.
        if (path == null || !path.startsWith(base)) {
            return null;
        }
        // The same path gives "". Base /a with /a/b/c gives "b/c", with the platform separator.
        return base.relativize(path).toString();
    }
}
