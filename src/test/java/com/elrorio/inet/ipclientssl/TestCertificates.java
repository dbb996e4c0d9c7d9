/*
 * Produces a self-signed EC certificate once per JVM by running the JDK's keytool into a temporary
 * directory. It then exports the certificate as a PEM file, the key as a plain PKCS#8 file and the
 * key again as a PBES2-encrypted file. Callers get file paths from cert(), key() and
 * encryptedKey(), or an SSLContext and server socket built straight from the PKCS12 keystore.
 * Every entry point goes through dir(), which creates the files on its first call and returns the
 * same directory afterwards.
 */
package com.elrorio.inet.ipclientssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A self-signed EC certificate for 127.0.0.1, made once with keytool, as a
 * PKCS12 keystore and as PEM certificate and PKCS#8 key files (plain and encrypted).
 */
public final class TestCertificates {
    public static final String PASSWORD_TEXT = "changeit";
    /**
     * One password opens the keystore and its key entry, and also encrypts the key file.
     */
    private static final char[] PASSWORD = PASSWORD_TEXT.toCharArray();
    private static final String PBE = "PBEWithHmacSHA256AndAES_256";
    /**
     * Assigned only after every file is written, so a failed generation leaves it null and the
     * next call tries again.
     */
    private static Path dir;

    private TestCertificates() {
    }

    /**
     * Synchronized so that concurrent first callers, such as the test thread and a server thread,
     * cannot both run keytool.
     */
    private static synchronized Path dir() throws Exception {
        if (dir == null) {
            Path d = Files.createTempDirectory("tls");
            String store = d.resolve("peer.p12").toString();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "peer", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store,
                "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
            // Draining the merged output before waitFor keeps keytool from blocking on a full
            // pipe.
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore ks = keyStore(d);
            Files.writeString(d.resolve("cert.pem"), pem("CERTIFICATE", ks.getCertificate("peer").getEncoded()));
            // The key entry's encoding is its PKCS#8 form, which is written as PRIVATE KEY.
            byte[] key = ks.getKey("peer", PASSWORD).getEncoded();
            Files.writeString(d.resolve("key.pem"), pem("PRIVATE KEY", key));
            // Encrypts those same PKCS#8 bytes with a password-based AES cipher over 1000
            // iterations.
            Cipher cipher = Cipher.getInstance(PBE);
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(PASSWORD)),
                new PBEParameterSpec(new byte[8], 1000, new IvParameterSpec(new byte[16])));
            // Re-reads the cipher's parameters as PBES2 parameters, so EncryptedPrivateKeyInfo
            // records the scheme a reader needs to decrypt the key.
            AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2");
            pbes2.init(cipher.getParameters().getEncoded());
            Files.writeString(d.resolve("key-enc.pem"), pem("ENCRYPTED PRIVATE KEY",
                new EncryptedPrivateKeyInfo(pbes2, cipher.doFinal(key)).getEncoded()));
            dir = d;
        }
        return dir;
    }

    /**
     * Wraps DER bytes in PEM armour; the MIME encoder breaks the Base64 text into lines of 76
     * characters separated by CRLF.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
            + "\n-----END " + type + "-----\n";
    }

    private static KeyStore keyStore(Path d) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(d.resolve("peer.p12").toFile())) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    public static String cert() throws Exception {
        return dir().resolve("cert.pem").toString();
    }

    public static String key() throws Exception {
        return dir().resolve("key.pem").toString();
    }

    /** The key encrypted (PBES2) with the password {@link #PASSWORD_TEXT}. */
    public static String encryptedKey() throws Exception {
        return dir().resolve("key-enc.pem").toString();
    }

    /** A context that presents the certificate and trusts only it. */
    public static SSLContext context() throws Exception {
        // Loads the keystore afresh on each call and gives it to both factories. The context
        // therefore presents the one key pair and trusts only its certificate, so two peers built
        // from it can verify each other.
        KeyStore ks = keyStore(dir());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public static SSLServerSocket serverSocket(boolean needClientAuth) throws Exception {
        // Port 0 and backlog 1 on loopback: the system picks a free port, which callers read back
        // through getLocalPort().
        SSLServerSocket ss = (SSLServerSocket) context().getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // With true, a client that sends no certificate fails the handshake.
        ss.setNeedClientAuth(needClientAuth);
        return ss;
    }
}
