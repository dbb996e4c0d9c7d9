/*
 * Exercises the TLS client against loopback servers built from TestCertificates in three ways. The
 * first is an implicit TLS connection where both sides present the same self-signed certificate
 * loaded from PEM files, the client's key being the encrypted one. The second is a handshake that
 * fails and must leave getSocket() null. The third is a plain IpClient that exchanges a STARTTLS
 * line in clear text and then swaps in the socket SecureSocket layers over it. Server sides run on
 * CompletableFuture threads and report through the future's value.
 */
package com.elrorio.inet.ipclientssl;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.Test;

class IpClientSslTest {

    /** Accepts one TLS client, echoes one byte and returns the client's certificate subject. */
    private static CompletableFuture<String> echoOnce(SSLServerSocket server) {
        // Runs on the common fork-join pool. Any failure, a handshake error included, becomes the
        // returned text, so a mismatch shows up in the test's assertEquals instead of being lost
        // on the other thread.
        return CompletableFuture.supplyAsync(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                s.setSoTimeout(5000);
                s.getOutputStream().write(s.getInputStream().read());
                // A peer certificate exists here only because the server socket demanded client
                // authentication; without it the session would hold no client certificate.
                return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (Exception e) {
                return e.toString();
            }
        });
    }

    @Test
    void implicitTlsWithCertificateAndEncryptedKeyFiles() throws Exception {
        try (SSLServerSocket server = TestCertificates.serverSocket(true)) {
            CompletableFuture<String> clientSubject = echoOnce(server);
            IpClientSsl client = new IpClientSsl("127.0.0.1", server.getLocalPort(), 5000);
            client.setServerCertificates(TestCertificates.cert(), TestCertificates.key(), null);
            // The client key comes from the PBES2-encrypted PEM file. The password text must
            // decrypt it before the handshake can send the certificate the server demands.
            client.setClientCertificates(TestCertificates.cert(), TestCertificates.encryptedKey(),
                TestCertificates.PASSWORD_TEXT);
            client.setReadTimeout(5000);
            client.connect();
            assertTrue(client.getSocket() instanceof SSLSocket);
            client.getOutputStream().write('x');
            assertEquals('x', client.getInputStream().read());
            client.disconnect();
            // The server saw the client's certificate, whose subject is the one keytool gave the
            // shared certificate.
            assertEquals("CN=127.0.0.1", clientSubject.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void untrustedServerFailsAndLeavesNoSocket() throws Exception {
        // This server asks for no client certificate. The handshake is expected to fail on the
        // client side, and the server's future then ends with error text that nobody reads.
        try (SSLServerSocket server = TestCertificates.serverSocket(false)) {
            echoOnce(server);
            IpClientSsl client = new IpClientSsl("127.0.0.1", server.getLocalPort(), 5000, null);
            assertThrows(IpClientException.class, client::connect);
            // A failed connect must not leave a half-open socket behind on the client.
            assertNull(client.getSocket());
        }
    }

    @Test
    void secureSocketUpgradesAConnectedClient() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket plain = server.accept()) {
                    plain.setSoTimeout(5000);
                    InputStream in = plain.getInputStream();
                    // Nine bytes are exactly the eight letters of STARTTLS plus the newline, so
                    // the plain read stops before the handshake bytes that follow.
                    String command = new String(in.readNBytes(9), "ISO-8859-1");
                    plain.getOutputStream().write("OK\n".getBytes("ISO-8859-1"));
                    SSLSocketFactory factory = TestCertificates.context().getSocketFactory();
                    // Passing true makes closing the TLS socket close the plain socket underneath
                    // as well.
                    SSLSocket tls = (SSLSocket) factory.createSocket(plain, in, true);
                    // A socket layered this way must be switched to server mode before its
                    // handshake starts, or both ends would act as clients.
                    tls.setUseClientMode(false);
                    int b = tls.getInputStream().read();
                    tls.getOutputStream().write(b + 1);
                    return command + (char) b;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            IpClient client = new IpClient("127.0.0.1", server.getLocalPort(), 5000);
            client.setReadTimeout(5000);
            client.connect();
            client.getOutputStream().write("STARTTLS\n".getBytes("ISO-8859-1"));
            // The OK line has to be read in the clear before wrapping, or the TLS layer would meet
            // plain bytes.
            assertEquals("OK\n", new String(client.getInputStream().readNBytes(3), "ISO-8859-1"));

            // Layers TLS over the already connected socket with the context that trusts the test
            // certificate; setSocket then routes the client's streams through it.
            SecureSocket secure = new SecureSocket(client.getSocket(), TestCertificates.context());
            client.setSocket(secure.getSocket());
            client.getOutputStream().write('a');
            // The server answers with the byte's successor, so 'a' must come back as 'b'.
            assertEquals('b', client.getInputStream().read());
            assertEquals("STARTTLS\na", received.get(5, TimeUnit.SECONDS));
            client.disconnect();
        }
    }
}
