package com.elrorio.inet.imapssl;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import javax.net.ssl.SSLContext;

public class ImapSsl extends Imap {
    private IpClient client = null;

    private SSLContext sslContext = null;
    private String clientCertificate = null;
    private String clientPrivateKey = null;
    private String clientKeyPassword = null;
    private String serverCertificate = null;
    private String serverPrivateKey = null;
    private String serverKeyPassword = null;

    private int connectionType = IMPLICIT_SSL;


    private final static int defaultProxyPort = 1080;
    private final static String defaultProxyType;

    private String proxyHost = null;
    private int proxyPort = defaultProxyPort;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;



    /**
     * Instantiate an ImapSsl object using the default port.
     * @param hostname The server name
     * @param user IMAP account name
     * @param password password
     */
    public ImapSsl(String hostname, String user, String password) {
        super(hostname, user, password);
        setPort(DEFAULT_PORT);
    }

    /**
     * Instantiate an ImapSsl object using the given port.
     * @param host The server name
     * @param port server port
     * @param user IMAP account name
     * @param password password
     */
    public ImapSsl(String host, int port, String user, String password) {
        super(host, user, password);
        setPort(port);
    }

    /**
     * Set the client certificates.
     * @param certificate the certificate to be used
     * @param privateKey the client private key to be used
     */
    public void setClientCertificates(String certificate, String privateKey) {
        clientCertificate = certificate;
        clientPrivateKey = privateKey;
    }

    /**
     * Set the client certificates.
     * @param certificate the certificate to be used
     * @param privateKey the client private key that has been assigned a password to be used
     * @param clientKeyPassword the client private key's password
     */
    public void setClientCertificates(String certificate, String privateKey, String clientKeyPassword) {
        this.clientCertificate = certificate;
        this.clientPrivateKey  = privateKey;
        this.clientKeyPassword = clientKeyPassword; 
    }

    /**
     * Set the SSL connection type.
     * <li><b>Types:</b>
     * <ul><code>IMPLICIT_SSL = 0</code>
     * - Establish the SSL connection immediately.</ul>
     * <ul><code>STARTTLS = 1</code>
     * - Connect without SSL and upgrade the connection after the server greeting.</ul>
     * @param type desired connection mode
     */
    public void setConnectionType(int type) {
        connectionType = type;
    }

    /**
     * Returns the connection type.
     * <li><b>Types:</b>
     * <ul><code>IMPLICIT_SSL = 0</code>
     * - Establish the SSL connection immediately.</ul>
     * <ul><code>STARTTLS = 1</code>
     * - Connect without SSL and upgrade the connection after the server greeting.</ul>
     * @return type used by IMAP
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Set an custom {@link SSLContext} instance to create sockets.
     *
     * @param sslContext the {@link SSLContext} instance
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Sets the server certificates.
     * @param certificate server certificate to be used.
     * @param privateKey the certificates private key to be used
     */
    public void setServerCertificates(String certificate, String privateKey) {
        serverCertificate = certificate;
        serverPrivateKey = privateKey;
     }

    /**
     * Sets the server certificates.
     *
     * @param certificate       server certificate to be used.
     * @param privateKey        the certificates private key to be used
     * @param serverKeyPassword the certificates private key's password
     */
    public void setServerCertificates(String certificate, String privateKey, String serverKeyPassword) {
        this.serverCertificate = certificate;
        this.serverPrivateKey = privateKey;
        this.serverKeyPassword = serverKeyPassword;
    }

    /**
     * Gives the username and password to be sent to any proxy that requires
     * authentication.
     * <p>
     * This method does NOT send the command to the proxy; it just sets an
     * internal property so that the password will be sent automatically.
     *
     * @param user username
     * @param password password
     */
    @Override
    public void setProxyAuthentication(String user, String password) {
        proxyUser = user;
        proxyPassword = password;
    }

    /**
     * Sets the proxy address.
     *
     * @param host proxy address
     * @param port proxy port
     */
    @Override
    public void setProxyHost(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * Sets the type of proxy to be connected to.
     *
     * @param type proxy type
     */
    @Override
    public void setProxyType(String type) {
        proxyType = type;
    }

    /**
     * Clears (removes) all proxy-related properties.
     * <p>
     * These include the proxy host, port, authentication and type.
     */
    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }

    /**
     * Connect to IMAP server.
     *
     * @throws ImapException If it has been impossible to connect for some reason
     * with the IMAP server.
     */
    @Override
    public void connect() throws ImapException {
        try {
        	 if (connectionType == IMPLICIT_SSL) {
                client = new IpClientSsl(hostname, port, connectTimeout, sslContext);

                if (proxyHost != null) {
                   client.setProxyHost(proxyHost, proxyPort);
                   client.setProxyAuthentication(proxyUser, proxyPassword);
                   client.setProxyType(proxyType);
                }

                if (serverCertificate != null) {
                    if (serverPrivateKey != null) {
                        ((IpClientSsl) client).setServerCertificates(serverCertificate, serverPrivateKey, serverKeyPassword);
                    }
                }

                if (clientCertificate != null) {
                   if (clientPrivateKey != null) {
                      ((IpClientSsl) client).setClientCertificates(clientCertificate, clientPrivateKey,
                                                                   clientKeyPassword);
                   }
                   client.setReadTimeout(readTimeout);
                   client.connect();
                } else {
                   client.setReadTimeout(readTimeout);
                   client.connect();
                }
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

          input = new BufferedInputStream(client.getInputStream());
          output = new BufferedOutputStream(client.getOutputStream());

          fireImapConnected(hostname);
          debug(readLine(input));

          if (connectionType == STARTTLS) {
             issueCommand(lookupStrings[2]);
             SecureSocket secSock = new SecureSocket(client.getSocket(), sslContext);

             if (serverCertificate != null) {
                if (serverPrivateKey != null) {
                    secSock.setServerCertificates(serverCertificate, serverPrivateKey, serverKeyPassword);
                 }
             }

             if (clientCertificate != null) {
                if (clientPrivateKey != null) {
                  secSock.setClientCertificates(clientCertificate, clientPrivateKey, clientKeyPassword);
                }
             }
             client.setSocket(secSock.getSocket());

             input = new BufferedInputStream(client.getInputStream());
            output = new BufferedOutputStream(client.getOutputStream());
         }

         // auth mode 1 selects CRAM-MD5 login
         if (authMode == 1) {
            loginCRAMMD5();
         } else {
            loginPASS();
         }

         issueCommand(lookupStrings[1]);
         currentMailbox = lookupStrings[0];
      } catch (Exception e) {
         throw new ImapException(e.getMessage(), e);
      }
   }

   /**
    * Disconnect from the IMAP server.
    *
    * @throws ImapException if the disconnection process fails for some reason.
    */
   @Override
   public void disconnect() throws ImapException {
      try {
         synchronized (this) {
            issueCommand(lookupStrings[3]);
            issueCommand(lookupStrings[5]);
            client.disconnect();
         }
      } catch (NullPointerException npe) {
         throw new ImapException(lookupStrings[4]);
      } catch (Exception e) {
         throw new ImapException(e.getMessage(), e);
      } finally {
         output = null;
         input = null;
         fireImapDisconnected(hostname);
      }
   }

   public static final int IMPLICIT_SSL = 0;
   public static final int STARTTLS = 1;
   public static final int DEFAULT_PORT = 993;
   public static int counter;
   private static final String[] lookupStrings;

   static {
      String[] s = new String[6];
      char ac[] = "".toCharArray();

      for (int i = 0, j = ac.length; i < j; i++) {
         ac[i] ^= (char) (
               i % 5 != 0 ?
               i % 5 != 1 ?
               i % 5 != 2 ?
               i % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      }

      defaultProxyType = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int l = 0, i1 = ac.length; l < i1; l++)
         ac[l] ^= (char) (
               l % 5 != 0 ?
               l % 5 != 1 ?
               l % 5 != 2 ?
               l % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      s[0] = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int k1 = 0, l1 = ac.length; k1 < l1; k1++)
         ac[k1] ^= (char) (
               k1 % 5 != 0 ?
               k1 % 5 != 1 ?
               k1 % 5 != 2 ?
               k1 % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      s[1] = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int i2 = 0, j2 = ac.length; i2 < j2; i2++)
         ac[i2] ^= (char) (
               i2 % 5 != 0 ?
               i2 % 5 != 1 ?
               i2 % 5 != 2 ?
               i2 % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      s[2] = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int k2 = 0, l2 = ac.length; k2 < l2; k2++)
         ac[k2] ^= (char) (
               k2 % 5 != 0 ?
               k2 % 5 != 1 ?
               k2 % 5 != 2 ?
               k2 % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      s[3] = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int i3 = 0, j3 = ac.length; i3 < j3; i3++)
         ac[i3] ^= (char) (
               i3 % 5 != 0 ?
               i3 % 5 != 1 ?
               i3 % 5 != 2 ?
               i3 % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      s[4] = (new String(ac)).intern();
      ac = "".toCharArray();
      for (int l3 = 0, i4 = ac.length; l3 < i4; l3++) {
         ac[l3] ^= (char) (
               l3 % 5 != 0 ?
               l3 % 5 != 1 ?
               l3 % 5 != 2 ?
               l3 % 5 != 3 ? 11 : 110 : 75 : 41 : 42);
      }
      s[5] = (new String(ac)).intern();
      lookupStrings = s;
   }
}
