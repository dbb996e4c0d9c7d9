/*
 * Runs PopSsl against a GreenMail POP3S server that is started once for the class with one user.
 * It checks that connect() logs in with the right password and that a refused login surfaces as a
 * PopException carrying the server's -ERR reply. A third test uses a scripted TLS peer from
 * TestCertificates that closes the connection mid-login, to check the error reported then. The
 * class timeout runs each test on its own thread, so a hang fails the test instead of blocking the
 * run.
 */
package com.elrorio.inet.popssl;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.ipclientssl.TestCertificates;
import com.elrorio.inet.pop.PopException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** POP3 over implicit SSL against GreenMail's POP3S server (its own self-signed certificate). */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PopSslTest {
    /**
     * Shared by all tests; the port is known only after start(), because the setup asks for a
     * dynamic one.
     */
    static GreenMail greenMail;
    static int port;

    @BeforeAll
    static void start() {
        ServerSetup setup = ServerSetupTest.POP3S.dynamicPort();
        // Gives the server up to 30000 ms to come up before start() gives up.
        setup.setServerStartupTimeout(30000);
        greenMail = new GreenMail(setup);
        greenMail.start();
        greenMail.setUser("joe@example.com", "joe", "secret");
        port = greenMail.getPop3s().getPort();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    /**
     * Returns an unconnected client for the GreenMail user, with a context whose trust manager
     * makes no checks, so GreenMail's own certificate completes the handshake. The password
     * decides whether the login succeeds.
     */
    static PopSsl client(String password) throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {trustAll}, null);
        PopSsl pop = new PopSsl("127.0.0.1", port, "joe", password);
        pop.setSSLContext(ctx);
        return pop;
    }

    @Test
    void connectsAndLogsIn() throws Exception {
        // connect() reads the greeting and throws unless USER and PASS are accepted
        assertDoesNotThrow(client("secret")::connect);
    }

    @Test
    void refusedLoginFails() throws Exception {
        PopException e = assertThrows(PopException.class, () -> client("wrong").connect());
        // The message is expected to begin with the server's negative status reply.
        assertTrue(e.getMessage().startsWith("-ERR"), e.getMessage());
    }

    @Test
    void closedConnectionIsReported() throws Exception {
        try (SSLServerSocket server = TestCertificates.serverSocket(false)) {
            // The scripted peer sends a greeting, reads the USER line and accepts it, then reads
            // the PASS line and closes without replying. The client is left at end of stream while
            // it waits for the PASS answer.
            CompletableFuture<Void> peer = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    out.write("+OK ready\r\n".getBytes());
                    in.readLine();
                    out.write("+OK\r\n".getBytes());
                    in.readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            PopSsl pop = new PopSsl("127.0.0.1", server.getLocalPort(), "joe", "secret");
            // This context trusts the very certificate the scripted server presents.
            pop.setSSLContext(TestCertificates.context());
            PopException e = assertThrows(PopException.class, pop::connect);
            assertEquals("Connection closed by the server", e.getMessage());
            // join() rethrows any failure from the peer's thread, so a broken script fails the
            // test as well.
            peer.join();
        }
    }
}
