/*
 * OutputStream view over a StreamConnection: writes and flush forward to the connection. close is
 * inherited from OutputStream, which does nothing, so closing this stream leaves the connection
 * open.
 */
package com.elrorio.util.net;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends OutputStream {

    private final StreamConnection connection;

    public ConnectionOutputStream(StreamConnection connection) {
        this.connection = connection;
    }

    @Override
    public void write(int value) throws IOException {
        // The int is narrowed to its low 8 bits, as OutputStream.write(int) specifies. For
        // example, 0x1FF is sent as 0xFF.
        connection.write((byte) value);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        connection.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        connection.flush();
    }
}
