/*
 * InputStream view over a StreamConnection. Both read forms forward directly, so end-of-stream and
 * partial-read behaviour come entirely from the connection.
 */
package com.elrorio.util.net;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream {

    private final StreamConnection connection;

    public ConnectionInputStream(StreamConnection connection) {
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        return connection.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return connection.read(buffer, offset, length);
    }
}
