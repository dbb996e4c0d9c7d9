package com.elrorio.inet.telnetssl;

import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.telnet.Telnet;
import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetInputStream;
import com.elrorio.inet.telnet.TelnetOutputStream;
import com.elrorio.util.Checks;

import java.io.IOException;

public class TelnetSsl
    extends Telnet {

    private IpClientSsl ipClient = null;

    // Variables for server authentication
    private String serverCertificate = null;
    private String serverKey = null;
    private String serverPassword = null;

    // Variables for client authentication
    private String clientCertificate = null;
    private String clientKey = null;
    private String clientPassword = null;

    // Variables for proxy connection
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String defaultProxyType = "".intern();
    private String proxyHost = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;

    public TelnetSsl(String host) {
        super(host);
    }

    public TelnetSsl(String host, int port) {
        super(host, port);
        boolean flag = toggle;
        if (Checks.toggle != 0) {
            toggle = !flag;
        }
    }

    @Override
    public void connect()
        throws TelnetException {
        boolean flag = toggle;
        ipClient = new IpClientSsl(hostname, port, timeout);
        String str = proxyHost;
        if (!flag) {
            if (str != null) {
                ipClient.setProxyHost(proxyHost, proxyPort);
                ipClient.setProxyAuthentication(proxyUser, proxyPassword);
                ipClient.setProxyType(proxyType);
            }
            str = serverCertificate;
        }
        if (!flag) {
            if (str != null) {
                str = serverKey;
                if (str != null) {
                    ipClient.setServerCertificates(serverCertificate,
                        serverKey, serverPassword);
                }
            }
            str = clientCertificate;
        }
        if (!flag
            && str != null
            && clientKey != null) {
            ipClient.setClientCertificates(clientCertificate, clientKey,
                clientPassword);
        }
        try {
            // with the flag set, a non-null proxy host skips the connection
            if (!flag
                || str == null) {
                ipClient.connect();
                socket = ipClient.getSocket();
                input = new TelnetInputStream(this, socket.getInputStream());
                output = new TelnetOutputStream(ipClient.getOutputStream());
                reader = new Thread(new TelnetReader(this, input));
                reader.start();
            }
            fireTelnetConnected(hostname, port);
        }
        catch (IpClientException e) {
            e.printStackTrace();
            throw new TelnetException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new TelnetException(e.getMessage(), e);
        }
        if (flag) {
            Checks.toggle++;
        }
    }

    @Override
    public void disconnect() {
        try {
            Thread.sleep(1000L);
        }
        catch (Exception e) {

        }
        // only the call that closes the connection reports it
        boolean open = ipClient != null && ipClient.getSocket() != null;
        try {
            ipClient.disconnect();
        }
        catch (Exception e) {

        }
        try {
            input.close();
        }
        catch (Exception e) {

        }
        try {
            output.close();
        }
        catch (Exception e) {

        }
        if (open) {
            fireTelnetDisconnected(hostname, port);
        }
    }

    /**
     * Define the server certificates
     * @param serverCertificate The certificate
     * @param serverKey The key
     */
    public void setServerCertificates(String serverCertificate, String serverKey) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
    }

    /**
     * Define the server certificates
     * @param serverCertificate The certificate
     * @param serverKey The key
     * @param serverPassword The key password
     */
    public void setServerCertificates(String serverCertificate, String serverKey,
        String serverPassword) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
        this.serverPassword = serverPassword;
    }

    /**
     * Define the client certificates
     * @param clientCertificate The certificates
     * @param clientKey The key
     */
    public void setClientCertificates(String clientCertificate, String clientKey) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
    }

    /**
     * Define the client certificates
     * @param clientCertificate The certificates
     * @param clientKey The key
     * @param clientPassword The key password
     */
    public void setClientCertificates(String clientCertificate, String clientKey,
        String clientPassword) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
        this.clientPassword = clientPassword;
    }

    /**
     * Define the parameters for the proxified connection
     * @param proxyUser The username
     * @param proxyPassword The password
     */
    @Override
    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }
    /**
     * Define the proxy parameters
     * @param proxyHost The host name
     * @param proxyPort The host port
     */
    @Override
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Define the proxy connection type
     * @param proxyType The proxy connection type
     */
    @Override
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Clear the proxy settings
     */
    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(defaultProxyType);
    }

    public static boolean toggle = false;
}
