/*
 * Wraps the input stream of a data-connection socket so that reads pass straight through while
 * close also completes the command on the control connection. Closing shuts the stream and socket
 * and then has the owning Ftps read the server's reply, converting an FtpException into an
 * IOException. Callers therefore must close this stream to consume the transfer's completion reply
 * before issuing the next command.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class Ftps$DataConnectionInputStream extends InputStream {
    private final Ftps owner;
    private final Socket socket;
    /**
     * Taken from the socket once at construction; every read, skip and mark call goes to it.
     */
    private final InputStream input;

    public Ftps$DataConnectionInputStream(Ftps owner, Socket socket) throws IOException {
        this.owner = owner;
        this.socket = socket;
        this.input = this.socket.getInputStream();
    }

    @Override
    public int available() throws IOException {
        return this.input.available();
    }

    @Override
    public void close() throws IOException {
        // Quiet closes keep a failure on the data socket from skipping the reply read below.
        IoUtils.closeQuietly(this.input);
        IoUtils.closeQuietly(this.socket);
        try {
            // Runs only after the data socket is closed, since the server sends its completion
            // reply once the data channel ends.
            this.owner.readResponse();
        } catch (FtpException e) {
            throw IoUtils.toIOException(e);
        }
    }

    @Override
    public void mark(int readLimit) {
        this.input.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.input.markSupported();
    }

    @Override
    public int read() throws IOException {
        return this.input.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.input.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.input.read(b, off, len);
    }

    @Override
    public void reset() throws IOException {
        this.input.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return this.input.skip(n);
    }
}
