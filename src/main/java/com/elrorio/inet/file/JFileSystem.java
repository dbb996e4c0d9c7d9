package com.elrorio.inet.file;

/**
 * File system that gives access to <code>JFile</code> objects.
 */
public interface JFileSystem {
}
