package com.elrorio.inet.smtpssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.util.Checks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * The SmtpSsl class provides an input stream and output stream for
 * transferring data over an SSL connection to an SMTP e-mail server.
 * The SmtpSsl class can connect to the SMTP e-mail server through a
 * PROXY server and use SSL certificates to validate itself to the e-mail
 * server as well as validate the e-mail server to itself.  By default,
 * the SmtpSsl class performs the SSL handshake immediately after connecting.
 * Alternatively it can connect in plain text and then upgrade the
 * connection to SSL (see {@link #STARTTLS}).
 */


public class SmtpSsl extends Smtp {

    /**
     * the client used for the connection to the server
     */
    private IpClient ipClient = null;

    /**
     * the object of the sslContext
     */
    private SSLContext sslContext = null;

    /**
     * the name of the client certificate chain
     */
    private String clientCertificate = null;

    /**
     * the name of the client key
     */
    private String clientKey = null;

    /**
     * the password for the client key
     */
    private String clientKeyPassword = null;

    /**
     * the name of the server certificate chain
     */
    private String serverCertificate = null;

    /**
     * the name of the server key
     */
    private String serverKey = null;

    /**
     * the password for the server key
     */
    private String serverKeyPassword = null;

    /**
     * the default PROXY server port number
     */
    private static final int defaultProxyPort = 1080;

    /**
     * the default proxy type switch
     */
    private static final String defaultProxyType = decode("");

    /**
     * the proxy address
     */
    private String proxyHost = null;

    /**
     * the proxy port
     */
    private int proxyPort = defaultProxyPort;

    /**
     * the proxy user
     */
    private String proxyUser = null;

    /**
     * the proxy password
     */
    private String proxyPassword = null;

    /**
     * the proxy server type
     */
    private String proxyType = defaultProxyType;

    /**
     * the type of connection to use.
     */
    private int connectionType = 0;

    /**
     * Specifies the use of an implicit SSL connection.
     */
    public static final int IMPLICIT_SSL = 0;

    /**
     * Specifies that the client connects in plain text and then
     * upgrades the connection to SSL.
     */
    public static final int STARTTLS = 1;

    /**
     * the default port number
     */
    public static final int DEFAULT_PORT = 465;

    public static boolean sessionFlag;

    private static final String[] commandStrings =
            {decode(""), decode(""),
                    decode(""), decode(""), decode(""),
                    decode("")};

    // Obfuscated string constants, XOR-decoded when the class is loaded
    private static String decode(String encoded) {
        int[] key = {102, 111, 12, 110, 119};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Creates an SmtpSsl object.  The default port number is 465.
     * To connect to a non-default port number, use the alternate
     * SmtpSsl constructor, which specifies the port number to use.
     *
     * @param hname the name of the server
     */
    public SmtpSsl(String hname) {
        this(hname, DEFAULT_PORT);
    }

    /**
     * Creates an SmtpSsl object with the specified port number.
     *
     * @param hname      the name of the server
     * @param portNumber the port number to connect to
     */
    public SmtpSsl(String hname, int portNumber) {
        super(hname);
        setPort(portNumber);
        if (sessionFlag)
            Checks.counter++;
    }

    /**
     * Sets the client Certificates to validate itself to the SSL server.
     *
     * @param certs a file containing the client's certificate chain
     * @param key   a file containing the key of the <CODE>public/private</CODE>
     *              key pair that is validated by the client's certificate chain
     */
    public void setClientCertificates(String certs, String key) {
        clientCertificate = certs;
        clientKey = key;
    }

    /**
     * Sets the client Certificates to validate itself to the SSL server.
     *
     * @param certs   a file containing the client's certificate chain
     * @param key     a file containing the key of the <CODE>public/private</CODE>
     *                key pair that is validated by the client's certificate chain
     * @param keyPass The password used to encrypt the key above
     */
    public void setClientCertificates(String certs, String key, String keyPass) {
        clientCertificate = certs;
        clientKey = key;
        clientKeyPassword = keyPass;
    }

    /**
     * Sets the type of connection.
     *
     * @param type The type of connection desired, valid values are
     *             IMPLICIT_SSL = 0 for the traditional SSL connection style
     *             STARTTLS  = 1 to connect in plain text and then upgrade to SSL.
     */
    public void setConnectionType(int type) {
        connectionType = type;
    }

    /**
     * Gets the type of connection.
     *
     * @return the type of connection desired, valid values are
     * IMPLICIT_SSL = 0 for the traditional SSL connection style
     * STARTTLS  = 1 to connect in plain text and then upgrade to SSL.
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Sets the SSL context.
     * <P>This object defines the protocol to use.  The
     * calling program should create this object before connecting.
     *
     * @param ctx An SSLContext object defining SSL parameters.
     */
    public void setSSLContext(SSLContext ctx) {
        sslContext = ctx;
    }

    /**
     * Sets the server Certificates used to validate the SSL server.
     *
     * @param certs a file containing the server's certificate chain
     * @param key   a file containing the key of the <CODE>public/private</CODE>
     *              key pair that is validated by the server's certificate chain
     */
    public void setServerCertificates(String certs, String key) {
        serverCertificate = certs;
        serverKey = key;
    }

    /**
     * Sets the server Certificates used to validate the SSL server.
     *
     * @param certs   a file containing the server's certificate chain
     * @param key     a file containing the key of the <CODE>public/private</CODE>
     *                key pair that is validated by the server's certificate chain
     * @param keyPass The password used to encrypt the key above
     */
    public void setServerCertificates(String certs, String key, String keyPass) {
        serverCertificate = certs;
        serverKey = key;
        serverKeyPassword = keyPass;
    }

    /**
     * Sets the PROXY authentication credentials.
     *
     * @param user     PROXY user
     * @param password PROXY password
     */
    @Override
    public void setProxyAuthentication(String user, String password) {
        proxyUser = user;
        proxyPassword = password;
    }

    /**
     * Sets the name of the PROXY host and the port number to use.
     *
     * @param host PROXY host
     * @param port PROXY port
     */
    @Override
    public void setProxyHost(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * Sets the PROXY server type.
     *
     * @param type the PROXY server type
     */
    @Override
    public void setProxyType(String type) {
        proxyType = type;
    }

    /**
     * Clears PROXY settings.
     * <P>This method resets the PROXY authentication, host, port number
     * and type to the default settings.
     */
    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }

    /**
     * Connects the SmtpSsl object to the server.  If the <CODE>connectionType</CODE>
     * is set to <CODE>IMPLICIT_SSL</CODE>, the method connects to a SMTP server
     * using the <CODE>IpClientSsl</CODE> object.
     * Otherwise, it connects in plain text and upgrades the connection to SSL.
     *
     * @see IpClientSsl
     */
    @Override
    public void connect() throws SmtpException {
        try {
            if (connectionType == IMPLICIT_SSL) {
                ipClient = new IpClientSsl(hostname, port,
                        connectTimeout, sslContext);
                if (proxyHost != null) {
                    ipClient.setProxyHost(proxyHost, proxyPort);
                    ipClient.setProxyAuthentication(proxyUser, proxyPassword);
                    ipClient.setProxyType(proxyType);
                }
                if (serverCertificate != null) {
                    if (serverKey != null) {
                        ((IpClientSsl) ipClient).setServerCertificates(
                                serverCertificate, serverKey, serverKeyPassword);
                    }
                }
                if (clientCertificate != null) {
                    if (clientKey != null) {
                        ((IpClientSsl) ipClient).setClientCertificates(
                                clientCertificate, clientKey, clientKeyPassword);
                    }
                    ipClient.setReadTimeout(readTimeout);
                } else
                    ipClient.setReadTimeout(readTimeout);
                ipClient.connect();
            } else {
                ipClient = new IpClient(hostname, port, connectTimeout);
                if (proxyHost != null) {
                    ipClient.setProxyHost(proxyHost, proxyPort);
                    ipClient.setProxyAuthentication(proxyUser, proxyPassword);
                    ipClient.setProxyType(proxyType);
                }
                ipClient.setReadTimeout(readTimeout);
                ipClient.connect();
            }
            smtpIn = new BufferedReader(new InputStreamReader(
                    ipClient.getInputStream(), commandStrings[2]));
            smtpOut = new BufferedOutputStream(ipClient.getOutputStream());
            fireSmtpConnected(hostname);
            readResponse();
            String address = null;
            if (sessionFlag)
                address = heloAddress;
            else if (heloAddress != null &&
                    heloAddress.trim().length() > 0)
                address = heloAddress;
            else {
                try {
                    address = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    address = commandStrings[3];
                }
            }
            // greet the server, falling back to the alternate greeting on failure
            try {
                writeCommand(smtpOut, commandStrings[5] + address);
                readResponse();
            } catch (Exception ex) {
                writeCommand(smtpOut, commandStrings[1] + address);
                readResponse();
            }
            if (connectionType == STARTTLS) { // Upgrade the plain connection to SSL
                issueCommand(commandStrings[4]);
                SecureSocket secureSocket =  // Get security context
                        new SecureSocket(ipClient.getSocket(), sslContext);
                if (serverCertificate != null) {
                    if (serverKey != null) {
                        secureSocket.setServerCertificates(
                                serverCertificate, serverKey, serverKeyPassword);
                    }
                }
                if (clientCertificate != null) {
                    if (clientKey != null) {
                        secureSocket.setClientCertificates(
                                clientCertificate, clientKey, clientKeyPassword);
                    }
                }
                ipClient.setSocket(secureSocket.getSocket()); // Open secure session
                // Get i/o and greet the server again over the secure session
                smtpIn = new BufferedReader(new InputStreamReader(
                        ipClient.getInputStream(), commandStrings[2]));
                smtpOut = new BufferedOutputStream(ipClient.getOutputStream());
                writeCommand(smtpOut, commandStrings[5] + address);
                readResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmtpException(e.getMessage(), e);
        }
        if (Checks.counter != 0)
            sessionFlag = !sessionFlag;
    }

    /**
     * Disconnects from the SMTP server
     *
     * @see IpClient
     */
    @Override
    public void disconnect() throws SmtpException {
        synchronized (this) {
            try {
                if (!sessionFlag) {
                    if (smtpOut != null) {
                        writeCommand(smtpOut, commandStrings[0]);
                        readResponse();
                        ipClient.disconnect();
                        smtpOut = null;
                        smtpIn = null;
                        smtpConn = null;
                    }
                } else
                    smtpConn = null;
            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }
        fireSmtpDisconnected(hostname);
    }
}
