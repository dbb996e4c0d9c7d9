package com.elrorio.inet.util;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * Creates listening sockets.
 */
public final class ServerSocketUtil {

    /**
     * Static helpers only; no instances.
     */
    private ServerSocketUtil() {
    }

    /**
     * Creates a plain server socket listening on all local addresses.
     *
     * @param port the port, 0 for any free port
     * @param backlog the length of the queue of pending connections
     * @return the listening socket
     * @throws IOException if the port cannot be bound
     */
    public static ServerSocket createServerSocket(int port, int backlog) throws IOException {
        // The default factory gives plain, unencrypted sockets.
        return createServerSocket(ServerSocketFactory.getDefault(), port, backlog);
    }

    /**
     * Creates a server socket from the given factory (for example an SSL one)
     * listening on all local addresses.
     *
     * @param factory the factory of the socket
     * @param port the port, 0 for any free port
     * @param backlog the length of the queue of pending connections
     * @return the listening socket
     * @throws IOException if the port cannot be bound
     */
    public static ServerSocket createServerSocket(ServerSocketFactory factory, int port, int backlog) throws IOException {
        // The socket comes back bound and listening, and the caller must close it. A backlog of 0
        // or less leaves the queue length to the implementation.
        return factory.createServerSocket(port, backlog);
    }
}
