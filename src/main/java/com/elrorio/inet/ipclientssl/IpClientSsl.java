package com.elrorio.inet.ipclientssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;

import javax.net.ssl.SSLContext;

/**
 * A client connection secured by TLS from the start (implicit TLS), opened
 * directly or through a proxy.
 *
 * @see SecureSocket
 */
public class IpClientSsl
    extends IpClient {

    /**
     * When null, SecureSocket builds the TLS setup from the certificate files set below.
     */
    private final SSLContext sslContext;

    // Variables for server authentication
    private String serverCertificate = null;
    private String serverKey = null;
    private String serverPassword = null;

    // Variables for client authentication
    private String clientCertificate = null;
    private String clientKey = null;
    private String clientPassword = null;

    public IpClientSsl(String host, int port, long connectTimeout) {
        this(host, port, connectTimeout, null);
    }

    /**
     * @param sslContext The TLS context to use, or null to use the certificate files
     */
    public IpClientSsl(String host, int port, long connectTimeout, SSLContext sslContext) {
        super(host, port, connectTimeout);
        this.sslContext = sslContext;
    }

    /**
     * Define the server certificates
     * @see SecureSocket#setServerCertificates(String, String, String)
     */
    public void setServerCertificates(String serverCertificate, String serverKey,
        String serverPassword) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
        this.serverPassword = serverPassword;
    }

    /**
     * Define the client certificates
     * @see SecureSocket#setClientCertificates(String, String, String)
     */
    public void setClientCertificates(String clientCertificate, String clientKey,
        String clientPassword) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
        this.clientPassword = clientPassword;
    }

    /**
     * Open the connection and perform the TLS handshake.
     */
    @Override
    public void connect()
        throws IpClientException {
        // A plain TCP connection, direct or through the proxy, is opened first; TLS is then
        // layered on that socket.
        super.connect();
        try {
            SecureSocket secureSocket = new SecureSocket(getSocket(), sslContext);
            // Both certificate sets are applied before getSocket, so they are in place when the
            // TLS socket is obtained.
            secureSocket.setServerCertificates(serverCertificate, serverKey, serverPassword);
            secureSocket.setClientCertificates(clientCertificate, clientKey, clientPassword);
            // Replacing the socket makes the inherited stream getters return the TLS streams.
            setSocket(secureSocket.getSocket());
        }
        catch (Exception e) {
            try {
                // Closes the plain socket so a failed handshake leaves no open connection; an
                // error from this close is dropped, so the handshake error is the one reported.
                disconnect();
            }
            catch (Exception ignored) {
                // the handshake failure is reported
            }
            throw new IpClientException(e.getMessage(), e);
        }
    }
}
