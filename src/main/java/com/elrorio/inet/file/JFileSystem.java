package com.elrorio.inet.file;

/**
 * File system that gives access to <code>JFile</code> objects.
 */
public interface JFileSystem {

    /**
     * Gets the file with the specified path.
     *
     * @param path path of the file
     * @return file object
     */
    JFile getFile(String path);

    /**
     * Gets the file with the specified name in the parent directory.
     *
     * @param parent parent directory
     * @param path name of the file
     * @return file object
     */
    JFile getFile(JFile parent, String path);
}
