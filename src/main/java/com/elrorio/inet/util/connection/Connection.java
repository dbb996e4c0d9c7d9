package com.elrorio.inet.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open two-way byte stream, such as an SSH channel that has started a subsystem.
 * The caller of the library supplies the implementation.
 */
public interface Connection {

    /**
     * Returns the stream of bytes coming from the peer.
     *
     * @return the input stream
     * @throws IOException if the stream cannot be had
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns the stream of bytes going to the peer.
     *
     * @return the output stream
     * @throws IOException if the stream cannot be had
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Tells whether the connection has been closed.
     *
     * @return true once closed
     */
    boolean isClosed();

    /**
     * Closes the connection. Closing a closed connection does nothing.
     */
    void close();
}
