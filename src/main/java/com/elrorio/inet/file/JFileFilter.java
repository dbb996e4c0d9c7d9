package com.elrorio.inet.file;

/**
 * Filter for file objects.
 */
public interface JFileFilter {

    /**
     * Tests whether the specified file should be accepted.
     *
     * @param file file to test
     * @return {@code true} if the file is accepted
     */
    boolean accepts(JFile file);
}
