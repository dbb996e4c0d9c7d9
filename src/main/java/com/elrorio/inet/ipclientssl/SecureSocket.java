package com.elrorio.inet.ipclientssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Layers a TLS client session over a connected socket.
 * The session uses the given <CODE>SSLContext</CODE>; without one it trusts the
 * certificates of the server certificate file and presents the client certificate
 * and key, or uses the JDK defaults where these are not set.
 * Certificates are X.509 files (PEM or DER); keys are PKCS#8 files (PEM or DER),
 * an encrypted PEM key being opened with the key password.
 */
public class SecureSocket {

    private static final String[] KEY_TYPES = {"RSA", "EC", "DSA"};

    private final Socket socket;
    private final SSLContext sslContext;

    // Variables for server authentication
    private String serverCertificate = null;

    // Variables for client authentication
    private String clientCertificate = null;
    private String clientKey = null;
    private String clientPassword = null;

    /**
     * @param socket The connected plain socket
     * @param sslContext The TLS context to use, or null
     */
    public SecureSocket(Socket socket, SSLContext sslContext) {
        this.socket = socket;
        this.sslContext = sslContext;
    }

    /**
     * Define the server certificates to trust. The key and its password are
     * not needed to trust the server.
     * @param serverCertificate The certificate file
     * @param serverKey The key file
     * @param serverPassword The key password
     */
    public void setServerCertificates(String serverCertificate, String serverKey,
        String serverPassword) {
        this.serverCertificate = serverCertificate;
    }

    /**
     * Define the client certificates presented to the server
     * @param clientCertificate The certificate file
     * @param clientKey The private key file
     * @param clientPassword The key password, or null
     */
    public void setClientCertificates(String clientCertificate, String clientKey,
        String clientPassword) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
        this.clientPassword = clientPassword;
    }

    /**
     * Perform the TLS handshake over the plain socket.
     * @return The TLS socket; closing it closes the plain socket
     */
    public Socket getSocket()
        throws IOException {
        SSLContext context = sslContext != null ? sslContext : createContext();
        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(socket,
            remote.getHostString(), remote.getPort(), true);
        secure.setUseClientMode(true);
        secure.startHandshake();
        return secure;
    }

    private SSLContext createContext()
        throws IOException {
        try {
            if (serverCertificate == null && clientCertificate == null) {
                return SSLContext.getDefault();
            }
            TrustManager[] trustManagers = null;
            KeyManager[] keyManagers = null;
            if (serverCertificate != null) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                Certificate[] certificates = readCertificates(serverCertificate);
                for (int i = 0; i < certificates.length; i++) {
                    store.setCertificateEntry("server" + i, certificates[i]);
                }
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                trustManagers = factory.getTrustManagers();
            }
            if (clientCertificate != null) {
                char[] password = clientPassword == null ? new char[0] : clientPassword.toCharArray();
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                store.setKeyEntry("client", readKey(clientKey, password), password,
                    readCertificates(clientCertificate));
                KeyManagerFactory factory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
                factory.init(store, password);
                keyManagers = factory.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return context;
        }
        catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Certificate[] readCertificates(String file)
        throws IOException, GeneralSecurityException {
        InputStream in = new FileInputStream(file);
        try {
            return CertificateFactory.getInstance("X.509").generateCertificates(in)
                .toArray(new Certificate[0]);
        }
        finally {
            in.close();
        }
    }

    private static PrivateKey readKey(String file, char[] password)
        throws IOException, GeneralSecurityException {
        byte[] der = Files.readAllBytes(Paths.get(file));
        String text = new String(der, "ISO-8859-1");
        boolean encrypted = text.contains("-----BEGIN ENCRYPTED PRIVATE KEY-----");
        int begin = text.indexOf("-----BEGIN ");
        if (begin >= 0) {
            int start = text.indexOf('\n', begin);
            int end = text.indexOf("-----END ", start);
            der = Base64.getMimeDecoder().decode(text.substring(start + 1, end));
        }
        PKCS8EncodedKeySpec spec;
        if (encrypted) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            AlgorithmParameters parameters = info.getAlgParameters();
            // PBES2 names its real cipher in the parameters
            String algorithm = "PBES2".equals(info.getAlgName()) ? parameters.toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm)
                .generateSecret(new PBEKeySpec(password)), parameters);
            spec = info.getKeySpec(cipher);
        }
        else {
            spec = new PKCS8EncodedKeySpec(der);
        }
        GeneralSecurityException failure = null;
        for (int i = 0; i < KEY_TYPES.length; i++) {
            try {
                return KeyFactory.getInstance(KEY_TYPES[i]).generatePrivate(spec);
            }
            catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
