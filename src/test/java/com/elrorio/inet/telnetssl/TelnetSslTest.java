/*
 * Runs the same option answers, prompt and typed line as the plain Telnet session, but over TLS
 * with the test certificate and key. The test also checks that the reader thread's own disconnect,
 * which comes later, does not raise a second disconnected event.
 */
package com.elrorio.inet.telnetssl;

import static com.elrorio.inet.telnet.TelnetPeer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.ipclientssl.TestCertificates;
import com.elrorio.inet.telnet.TelnetEvents;
import com.elrorio.inet.telnet.TelnetPeer;
import org.junit.jupiter.api.Test;

class TelnetSslTest {

    @Test
    void sessionOverTls() throws Exception {
        // The peer completes the TLS handshake on its accept thread, so connect below can finish.
        try (TelnetPeer peer = new TelnetPeer(TestCertificates.serverSocket(false))) {
            TelnetSsl telnet = new TelnetSsl("127.0.0.1", peer.port());
            telnet.setServerCertificates(TestCertificates.cert(), TestCertificates.key(), null);
            TelnetEvents events = new TelnetEvents(telnet);
            telnet.connect();

            peer.send(IAC, DO, 24, IAC, WILL, 3);
            peer.send("Password: ");
            // The answers are the same as over plain TCP: WILL for option 24, and DO for the
            // host's WILL 3.
            assertEquals(bytes(IAC, WILL, 24, IAC, DO, 3), peer.read(6));
            assertEquals("Password: ", events.awaitData("Password: "));
            telnet.getOutputStream().write("secret\r\n".getBytes());
            assertEquals("secret\r\n", peer.readText(8));

            telnet.disconnect();
            // Exactly one event is counted right after the client's own disconnect.
            assertEquals(1, events.disconnected.get());
            assertEquals(-1, peer.next());
            // the reader thread ends with a disconnect of its own a second later
            Thread.sleep(2000);
            // Two seconds covers the reader thread's later disconnect, and the count must still be
            // 1.
            assertEquals(1, events.disconnected.get());
        }
    }
}
