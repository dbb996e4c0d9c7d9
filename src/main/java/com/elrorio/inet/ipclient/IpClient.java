package com.elrorio.inet.ipclient;

import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP client connection, opened directly or through an HTTP or SOCKS5 proxy.
 * The streams handed out are always those of the current socket, so a caller
 * may replace the socket (e.g. by a TLS socket layered on it) with
 * <CODE>setSocket</CODE>.
 *
 * @see ConnectionParameters
 */
public class IpClient {

    private final ConnectionParameters parameters;
    private Socket socket = null;

    /**
     * @param host The remote host
     * @param port The remote port
     * @param connectTimeout The connection timeout in milliseconds (0 waits for ever)
     */
    public IpClient(String host, int port, long connectTimeout) {
        parameters = new ConnectionParameters(host, port, connectTimeout);
    }

    /**
     * Define the proxy to connect through; a null host connects directly.
     * @param proxyHost The proxy host name
     * @param proxyPort The proxy port
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        parameters.setProxyHost(proxyHost);
        parameters.setProxyPort(proxyPort);
    }

    /**
     * Define the proxy credentials
     * @param proxyUser The username
     * @param proxyPassword The password
     */
    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
        parameters.setProxyUserId(proxyUser);
        parameters.setProxyPassword(proxyPassword);
    }

    /**
     * Define the proxy type: "HTTP" or "SOCKS5"; null selects SOCKS5 and any
     * other type fails to connect.
     * @param proxyType The proxy connection type
     */
    public void setProxyType(String proxyType) {
        parameters.setProxyType(proxyType);
    }

    /**
     * Define the read timeout (SO_TIMEOUT) applied when connecting.
     * @param readTimeout The timeout in milliseconds (0 waits for ever)
     */
    public void setReadTimeout(long readTimeout) {
        parameters.setSoTimeout(readTimeout);
    }

    /**
     * Open the connection.
     * @throws IpClientException If the host or the proxy cannot be reached
     */
    public void connect()
        throws IpClientException {
        try {
            // The parameters decide between a direct connection and a proxy; an IOException is
            // wrapped so callers see one exception type.
            socket = parameters.createSocket();
        }
        catch (IOException e) {
            throw new IpClientException(e.getMessage(), e);
        }
    }

    /**
     * Close the connection.
     */
    public void disconnect()
        throws IOException {
        Socket s = socket;
        // Cleared before close, so a close that throws still leaves no socket, and a second call
        // does nothing.
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Replace the socket, e.g. by a TLS socket layered on the current one.
     */
    public void setSocket(Socket socket) {
        // Later calls to getInputStream and getOutputStream use this socket, so a TLS socket set
        // here carries all further data.
        this.socket = socket;
    }

    public InputStream getInputStream()
        throws IOException {
        // Valid only between connect and disconnect; socket is null before and after.
        return socket.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException {
        return socket.getOutputStream();
    }
}
