package com.elrorio.inet.ftp;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * One data connection of an FTP session. In passive mode it holds the socket
 * the client opened to the server; in active mode it holds the listening
 * socket and accepts the server's connection when a stream is first asked
 * for. With MODE Z the streams are deflated.
 */
class FtpConnection {

    /**
     * Stays null in active mode until the first stream is requested.
     */
    private Socket socket;
    private ServerSocket serverSocket;
    private final boolean compression;

    /**
     * A passive data connection over an open socket.
     */
    FtpConnection(Socket socket, boolean compression) {
        this.socket = socket;
        this.compression = compression;
    }

    /**
     * An active data connection that the server will open to this socket.
     */
    FtpConnection(ServerSocket serverSocket, boolean compression) {
        this.serverSocket = serverSocket;
        this.compression = compression;
    }

    InputStream getInputStream() throws FtpException {
        try {
            InputStream input = accept().getInputStream();
            return compression ? new InflaterInputStream(input) : input;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    OutputStream getOutputStream() throws FtpException {
        try {
            OutputStream output = accept().getOutputStream();
            return compression ? new DeflaterOutputStream(output) : output;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Closes both sockets, so an active connection also stops listening.
     */
    void close() {
        IoUtils.closeQuietly(socket);
        IoUtils.closeQuietly(serverSocket);
    }

    /**
     * Synchronized so that two threads asking for streams at once share one accepted socket
     * instead of both calling accept. In active mode the first call blocks until the server
     * connects. The accepted socket then takes the listening socket's timeout, so a stalled read
     * waits as long as the accept would have.
     */
    private synchronized Socket accept() throws IOException {
        if (socket == null) {
            socket = serverSocket.accept();
            socket.setSoTimeout(serverSocket.getSoTimeout());
        }
        return socket;
    }
}
