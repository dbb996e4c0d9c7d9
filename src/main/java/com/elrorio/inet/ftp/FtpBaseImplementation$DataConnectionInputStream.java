/*
 * Wraps a data connection's input stream so a download can be read as an ordinary InputStream;
 * reads, skips and marks pass straight through, and closing the stream also completes the transfer
 * on the control connection.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;

class FtpBaseImplementation$DataConnectionInputStream extends InputStream {
    private final FtpBaseImplementation owner;
    private final FtpConnection connection;
    private final InputStream input;

    public FtpBaseImplementation$DataConnectionInputStream(FtpBaseImplementation owner,
                                     FtpConnection connection) throws FtpException {
        this.owner = owner;
        this.connection = connection;
        // The stream is fetched once here, so a failure to open it surfaces as an FtpException
        // from the constructor.
        input = this.connection.getInputStream();
    }

    @Override
    public int available() throws IOException {
        return input.available();
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public void close() throws IOException {
        // Order matters: the data stream and connection are closed first, then the owner reads the
        // control-connection reply; errors closing input are swallowed, while an FtpException from
        // the reply becomes an IOException.
        IoUtils.closeQuietly(input);
        connection.close();
        try {
            owner.readResponse();
        } catch (FtpException e) {
            // a negative final reply means the download failed
            throw IoUtils.toIOException(e);
        }
    }

    @Override
    public void reset() throws IOException {
        input.reset();
    }

    @Override
    public boolean markSupported() {
        return input.markSupported();
    }

    @Override
    public void mark(int readLimit) {
        input.mark(readLimit);
    }

    @Override
    public long skip(long count) throws IOException {
        return input.skip(count);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return input.read(buffer, offset, length);
    }
}
