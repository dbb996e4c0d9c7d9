/*
 * Drives IpClient against a plain loopback ServerSocket. One test connects and checks that a read
 * timeout set before connect() makes an idle read fail. It then passes a byte each way through the
 * streams the client hands out, and checks that disconnect() closes the peer's end and clears the
 * socket. The other test connects to a port that was just closed and expects the refusal to
 * surface as IpClientException.
 */
package com.elrorio.inet.ipclient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

class IpClientTest {

    private static ServerSocket listen() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection each test opens; it also lets the client's connect complete before accept()
        // is called.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    void connectsAppliesReadTimeoutAndHandsOutStreams() throws Exception {
        try (ServerSocket server = listen()) {
            IpClient client = new IpClient("127.0.0.1", server.getLocalPort(), 5000);
            client.setReadTimeout(100);
            client.connect();
            try (Socket peer = server.accept()) {
                // Nothing has been sent yet, so the read waits out the 100 ms timeout and throws;
                // the socket stays usable afterwards, which the next read relies on.
                assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
                peer.getOutputStream().write('h');
                assertEquals('h', client.getInputStream().read());
                client.getOutputStream().write('i');
                assertEquals('i', peer.getInputStream().read());
                client.disconnect();
                // -1 is end of stream, so disconnect() really closed the connection rather than
                // only dropping the client's reference.
                assertEquals(-1, peer.getInputStream().read());
                assertNull(client.getSocket());
            }
        }
    }

    @Test
    void refusedConnectionIsAnIpClientException() throws Exception {
        ServerSocket closed = listen();
        int port = closed.getLocalPort();
        // Closing the listener first leaves a port with nothing behind it, so the later connect is
        // refused.
        closed.close();
        assertThrows(IpClientException.class, () -> new IpClient("127.0.0.1", port, 5000).connect());
    }
}
