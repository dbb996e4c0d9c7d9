package com.elrorio.inet.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * What the HTTP and SOCKS5 proxy clients share: the proxy address, the user and the tunnelled socket.
 */
abstract class AbstractProxy implements Proxy {
    protected final String proxyHost;
    protected final int proxyPort;
    protected String user;
    protected String password;
    /**
     * Set by the shown subclasses only after their handshake succeeds.
     */
    protected Socket socket;

    AbstractProxy(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;
    }

    /**
     * Sets the user and password given to the proxy; a null user gives none.
     *
     * @param user the proxy user
     * @param password the proxy password
     */
    public void setUserPasswd(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Opens the socket to the proxy, with the timeout as connect and read timeout.
     */
    protected Socket openProxySocket(SocketFactory factory, long timeout) throws IOException {
        // With no factory, a plain unconnected socket is used.
        Socket s = factory == null ? new Socket() : factory.createSocket();
        try {
            // The same timeout bounds the connect and each later read. 0 waits without limit.
            s.connect(new InetSocketAddress(proxyHost, proxyPort), (int) timeout);
            s.setSoTimeout((int) timeout);
        } catch (IOException e) {
            // On failure the socket is closed, so callers get either a connected socket or an
            // exception.
            s.close();
            throw e;
        }
        return s;
    }
}
