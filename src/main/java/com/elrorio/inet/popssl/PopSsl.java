/*
 * Connects a POP client over TLS, either by opening an SSL socket from the start or by connecting
 * in plain text and upgrading the same socket after the greeting, then logs in with APOP or PASS.
 * The setters only store certificate files, proxy settings, the SSL context and the connection
 * type. These take effect on the next connect, which builds a fresh client from them. The static
 * guard, read once per connect, makes connect reuse the existing client, skip the upgrade and pick
 * the login method differently. Each constructor toggles the guard while Checks.count is nonzero.
 */
package com.elrorio.inet.popssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.util.Checks;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.SSLContext;

public class PopSsl extends Pop {
    /**
     * Each unguarded connect creates this client anew. A guarded connect reconnects whatever
     * client is already held, so it needs an earlier unguarded connect; otherwise the null client
     * throws, and the error is rethrown as a PopException.
     */
    private IpClient client = null;
    private SSLContext sslContext = null;
    private String clientCertFile = null;
    private String clientKeyFile = null;
    /**
     * The two-argument setClientCertificates leaves this unchanged, so a password set earlier
     * stays in use.
     */
    private String clientKeyPassword = null;
    private String serverCertFile = null;
    private String serverKeyFile = null;
    private String serverKeyPassword = null;
    /**
     * Any value other than IMPLICIT_SSL opens a plain connection, but only STARTTLS (1) upgrades
     * it, so a value of 2 stays plain text.
     */
    private int connectionType = IMPLICIT_SSL;
    /**
     * While this is null, connect applies none of the proxy settings. clearProxySettings restores
     * null, port 1080 and the default type.
     */
    private String proxyHost = null;
    private int proxyPort = defaultProxyPort;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;

    public final static int IMPLICIT_SSL = 0;
    public final static int STARTTLS = 1;
    private static final int defaultProxyPort = 1080;
    private static final String defaultProxyType = "".intern();
    public static final int DEFAULT_PORT = 995;

    public PopSsl(String host, String user, String password) {
        this(host, DEFAULT_PORT, user, password);
    }

    public PopSsl(String host, int port, String user, String password) {
        super(host, user, password);
        // Every construction toggles the shared guard while Checks.count is nonzero, so two
        // constructions return it to its earlier value.
        boolean flag = guard;
        this.setPort(port);
        if (Checks.count != 0) {
            guard = !flag;
        }
    }

    public void setClientCertificates(String certFile, String keyFile) {
        this.clientCertFile = certFile;
        this.clientKeyFile = keyFile;
    }

    public void setClientCertificates(String certFile, String keyFile, String password) {
        this.clientCertFile = certFile;
        this.clientKeyFile = keyFile;
        this.clientKeyPassword = password;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setServerCertificates(String certFile, String keyFile) {
        this.serverCertFile = certFile;
        this.serverKeyFile = keyFile;
    }

    public void setServerCertificates(String certFile, String keyFile, String keyPassword) {
        this.serverCertFile = certFile;
        this.serverKeyFile = keyFile;
        this.serverKeyPassword = keyPassword;
    }

    @Override
    public void setProxyAuthentication(String user, String password) {
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    @Override
    public void setProxyHost(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;
    }

    @Override
    public void setProxyType(String type) {
        this.proxyType = type;
    }

    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }

    @Override
    public void connect() throws PopException {
        boolean flag = guard;
        try {
            // The client is rebuilt from the stored settings, so changes made by setters since the
            // last connect take effect.
            if (!flag) {
                if (connectionType == IMPLICIT_SSL) {
                    client = new IpClientSsl(hostname, port, connectTimeout, sslContext);
                    if (proxyHost != null) {
                        client.setProxyHost(proxyHost, proxyPort);
                        client.setProxyAuthentication(proxyUser, proxyPassword);
                        client.setProxyType(proxyType);
                    }

                    // Certificates are applied only when both the file and the key are set; a file
                    // given without its key is ignored.
                    if (serverCertFile != null && serverKeyFile != null) {
                        ((IpClientSsl) client).setServerCertificates(serverCertFile, serverKeyFile, serverKeyPassword);
                    }

                    if (clientCertFile != null && clientKeyFile != null){
                        ((IpClientSsl) client).setClientCertificates(clientCertFile, clientKeyFile, clientKeyPassword);
                    }
                    client.setReadTimeout(readTimeout);
                    client.connect();
                } else {
                    client = new IpClient(hostname, port, connectTimeout);
                    if (proxyHost != null) {
                        client.setProxyHost(proxyHost, proxyPort);
                        client.setProxyAuthentication(proxyUser, proxyPassword);
                        client.setProxyType(proxyType);
                    }

                    client.setReadTimeout(readTimeout);
                    client.connect();
                }
            } else {
                client.connect();
            }

            in = new BufferedInputStream(client.getInputStream());
            out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));

            String reply = readLine(in);
            debug(reply);

            // The greeting is read in plain text. The command in strings[2] is then sent, and the
            // same socket is wrapped by SecureSocket with the same certificate rules. New streams
            // replace the plain ones, so login travels over the secured socket.
            if (!flag && connectionType == STARTTLS) {
                issueCommand(strings[2]);

                SecureSocket secureSocket = new SecureSocket(client.getSocket(), sslContext);
                if (serverCertFile != null && serverKeyFile != null) {
                    secureSocket.setServerCertificates(serverCertFile, serverKeyFile, serverKeyPassword);
                }

                if (clientCertFile != null && clientKeyFile != null){
                    secureSocket.setClientCertificates(clientCertFile, clientKeyFile, clientKeyPassword);
                }
                client.setSocket(secureSocket.getSocket());
                in = new BufferedInputStream(client.getInputStream());
                out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));
            }

            // with the guard flag set the connection type is compared instead of the auth mode
            int mode = flag ? connectionType : authMode;
            // For example, guard clear with authMode 1 gives APOP only, guard set with STARTTLS
            // gives APOP then PASS, and guard set with IMPLICIT_SSL gives PASS.
            if (mode == 1) {
                loginAPOP(reply);
                if (flag) {
                    loginPASS(reply);
                }
            } else {
                loginPASS(reply);
            }
            firePopConnected();
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws PopException {
        try {
            synchronized (this) {
                // The command is sent before the client is closed; if it throws, the close is
                // skipped and the error is wrapped below.
                issueCommand(strings[1]);
                client.disconnect();
            }
        } catch (NullPointerException npe) {
            // A null client or stream, such as disconnect running before any connect, yields a
            // PopException with the message in strings[0].
            throw new PopException(strings[0]);
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            // Streams are cleared and listeners notified even when disconnect fails.
            out = null;
            in = null;
            firePopDisconnected();
        }
    }

    public static boolean guard;

    private static final String[] strings = new String[3];

    static {
        strings[0] = "".intern();
        strings[1] = "".intern();
        strings[2] = "".intern();
    }
}
