package com.elrorio.inet.file;

import java.io.IOException;

/**
 * Random access to the content of a file object.
 */
public interface JRandomAccessFile {

    /**
     * Reads up to <code>len</code> bytes at the current position.
     *
     * @param b buffer
     * @param off offset in the buffer
     * @param len maximum number of bytes to read
     * @return number of bytes read, or -1 at the end of the file
     * @throws IOException if an I/O error occurred
     */
    int read(byte[] b, int off, int len) throws IOException;

    /**
     * Writes <code>len</code> bytes at the current position.
     *
     * @param b buffer
     * @param off offset in the buffer
     * @param len number of bytes to write
     * @throws IOException if an I/O error occurred
     */
    void write(byte[] b, int off, int len) throws IOException;

    /**
     * Closes this file.
     *
     * @throws IOException if an I/O error occurred
     */
    void close() throws IOException;
}
