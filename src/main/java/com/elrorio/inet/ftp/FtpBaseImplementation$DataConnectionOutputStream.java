/*
 * Wraps a data connection's output stream so an upload can be written as an ordinary OutputStream;
 * writes and flush pass straight through, and close ends the transfer.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;

final class FtpBaseImplementation$DataConnectionOutputStream extends OutputStream {
    private final FtpBaseImplementation owner;
    private final FtpConnection connection;
    private final OutputStream output;

    public FtpBaseImplementation$DataConnectionOutputStream(FtpBaseImplementation owner, FtpConnection connection)
            throws FtpException {
        this.owner = owner;
        this.connection = connection;
        output = this.connection.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closing the output and the data connection marks the end of the uploaded data, so the
        // owner reads the reply only afterwards; an FtpException from the reply becomes an
        // IOException.
        IoUtils.closeQuietly(output);
        connection.close();
        try {
            owner.readResponse();
        } catch (FtpException e) {
            // a negative final reply means the upload failed
            throw IoUtils.toIOException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void write(int value) throws IOException {
        output.write(value);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        output.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        output.write(buffer, offset, length);
    }
}
