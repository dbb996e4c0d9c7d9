/*
 * Wraps the output stream of a data-connection socket so writes and flushes pass straight through,
 * while close ends the upload and reads the server's reply through the owning Ftps. A failure
 * while reading that reply surfaces as an IOException from close. The stream must be closed before
 * the owner sends its next command, or the completion reply stays unread.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

final class Ftps$DataConnectionOutputStream extends OutputStream {

    private final Ftps owner;
    private final OutputStream output;
    private final Socket socket;

    public Ftps$DataConnectionOutputStream(Ftps owner, Socket socket) throws IOException {
        this.owner = owner;
        this.socket = socket;
        output = this.socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket first tells the server the upload is complete; the reply is read only
        // afterwards.
        IoUtils.closeQuietly(output);
        IoUtils.closeQuietly(socket);
        try {
            owner.readResponse();
        } catch (FtpException e) {
            // Converts the control-channel failure so the method keeps the OutputStream contract.
            throw IoUtils.toIOException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        output.write(b);
    }
}
