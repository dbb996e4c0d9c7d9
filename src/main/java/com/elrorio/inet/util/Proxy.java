package com.elrorio.inet.util;

import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A proxy server that opens a tunnelled TCP connection to a target host.
 */
interface Proxy {

    /**
     * Connects to the proxy and asks it for a connection to the target.
     *
     * @param factory the factory for the socket to the proxy, or null for a plain socket
     * @param host the target host
     * @param port the target port
     * @param timeout the connect and handshake timeout in milliseconds, 0 for none
     * @throws Exception if the proxy cannot be reached or refuses the connection
     */
    void connect(SocketFactory factory, String host, int port, long timeout) throws Exception;

    /**
     * Returns the socket carrying the tunnelled connection after {@link #connect}.
     *
     * @return the connected socket
     */
    Socket getSocket();
}
