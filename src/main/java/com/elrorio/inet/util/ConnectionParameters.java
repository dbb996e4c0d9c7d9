package com.elrorio.inet.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Settings of a TCP connection (host, port, timeouts, socket options, proxy)
 * and the factory of the socket they describe.
 */
public class ConnectionParameters {
    private String host;
    private int port;
    /**
     * Connect timeout in milliseconds, 0 for none.
     */
    private long connectionTimeout;
    /**
     * Read timeout in milliseconds, 0 for none.
     */
    private long soTimeout;
    private boolean tcpNoDelay;
    /**
     * 0 leaves the system traffic class unchanged.
     */
    private int trafficClass;
    private int sendBuffer;
    private int receiveBuffer;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserId;
    private String proxyPassword;
    /**
     * Null means SOCKS5.
     */
    private String proxyType;

    /**
     * Creates settings for a direct connection.
     *
     * @param host the host to connect to
     * @param port the port to connect to
     * @param connectionTimeout the connect timeout in milliseconds, 0 for none
     */
    public ConnectionParameters(String host, int port, long connectionTimeout) {
        this.host = host;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Creates settings for a connection through a proxy of the default type.
     *
     * @param host the host to connect to
     * @param port the port to connect to
     * @param connectionTimeout the connect timeout in milliseconds, 0 for none
     * @param proxyHost the proxy host, null for a direct connection
     * @param proxyPort the proxy port
     * @param proxyUserId the proxy user, null for none
     * @param proxyPassword the proxy password
     * @param ntDomain the Windows domain of the proxy user; neither the HTTP basic nor the SOCKS5
     *                 authentication carries one, so it is not sent
     */
    public ConnectionParameters(String host, int port, long connectionTimeout, String proxyHost, int proxyPort,
                                String proxyUserId, String proxyPassword, String ntDomain) {
        this(host, port, connectionTimeout);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Creates a copy of the given settings.
     *
     * @param other the settings to copy
     */
    public ConnectionParameters(ConnectionParameters other) {
        // That constructor takes no socket options or proxy type, so they are copied afterwards.
        this(other.host, other.port, other.connectionTimeout, other.proxyHost, other.proxyPort,
             other.proxyUserId, other.proxyPassword, null);
        this.soTimeout = other.soTimeout;
        this.tcpNoDelay = other.tcpNoDelay;
        this.trafficClass = other.trafficClass;
        this.sendBuffer = other.sendBuffer;
        this.receiveBuffer = other.receiveBuffer;
        this.proxyType = other.proxyType;
    }

    /**
     * Opens a socket to the host and port, through the proxy when a proxy host is set,
     * and applies the timeouts, the buffer sizes and the other socket options.
     *
     * @return the connected socket
     * @throws IOException if the connection cannot be made
     */
    public Socket createSocket() throws IOException {
        Socket socket;
        // A null proxy host means a direct connection. The proxy port, user and type are then
        // ignored.
        if (proxyHost == null) {
            socket = new Socket();
            try {
                // Options are set before connect, since a receive buffer over 64K only takes
                // effect if set before the socket connects.
                configure(socket);
                socket.connect(new InetSocketAddress(host, port), (int) connectionTimeout);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        } else {
            Proxy proxy = createProxy();
            try {
                // A null factory gives a plain socket to the proxy. connectionTimeout bounds both
                // the connect and the proxy handshake.
                proxy.connect(null, host, port, connectionTimeout);
            } catch (IOException e) {
                // IOExceptions pass through unchanged. Any other handshake failure is wrapped, so
                // this method throws only IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
            // Options are applied after the tunnel is up, because the proxy creates the socket.
            // The proxy clears the read timeout, and configure sets soTimeout again.
            socket = proxy.getSocket();
            try {
                configure(socket);
            } catch (IOException e) {
                // Closing here keeps a failed option from leaving an open tunnel behind.
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    /**
     * Chooses the proxy by its type; with no type set, SOCKS5 is used,
     * as by {@link TimedSocket}.
     */
    private Proxy createProxy() throws IOException {
        // Matches SOCKS5 in any case, for example "socks5".
        if (proxyType == null || proxyType.equalsIgnoreCase("SOCKS5")) {
            ProxySOCKS5 socks = new ProxySOCKS5(proxyHost, proxyPort);
            socks.setUserPasswd(proxyUserId, proxyPassword);
            return socks;
        }
        if (proxyType.equalsIgnoreCase("HTTP")) {
            ProxyHTTP http = new ProxyHTTP(proxyHost, proxyPort);
            http.setUserPasswd(proxyUserId, proxyPassword);
            return http;
        }
        // An unknown type fails only here, when connecting, never when the type is set.
        throw new IOException("Unknown proxy type: " + proxyType);
    }

    private void configure(Socket socket) throws IOException {
        // 0 or less keeps the system default size.
        if (sendBuffer > 0) {
            socket.setSendBufferSize(sendBuffer);
        }
        if (receiveBuffer > 0) {
            socket.setReceiveBufferSize(receiveBuffer);
        }
        // 0 keeps the system traffic class.
        if (trafficClass != 0) {
            socket.setTrafficClass(trafficClass);
        }
        // Always set, so the default false turns Nagle's algorithm on explicitly.
        socket.setTcpNoDelay(tcpNoDelay);
        // Always set. 0 means reads never time out.
        socket.setSoTimeout((int) soTimeout);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * @return the read timeout in milliseconds, 0 for none
     */
    public long getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(long soTimeout) {
        this.soTimeout = soTimeout;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public int getTrafficClass() {
        return trafficClass;
    }

    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }

    /**
     * @param sendBuffer the socket send buffer size, 0 or less for the system default
     */
    public void setSendBuffer(int sendBuffer) {
        this.sendBuffer = sendBuffer;
    }

    /**
     * @param receiveBuffer the socket receive buffer size, 0 or less for the system default
     */
    public void setReceiveBuffer(int receiveBuffer) {
        this.receiveBuffer = receiveBuffer;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * @param proxyHost the proxy host, null for a direct connection
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserId() {
        return proxyUserId;
    }

    public void setProxyUserId(String proxyUserId) {
        this.proxyUserId = proxyUserId;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyType() {
        return proxyType;
    }

    /**
     * @param proxyType "HTTP" or "SOCKS5" (any case); null uses SOCKS5, any other type fails on connect
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }
}
