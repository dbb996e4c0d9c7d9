package com.elrorio.inet.ipclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class IpClientTest {

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    void connectsAppliesReadTimeoutAndHandsOutStreams() throws Exception {
        try (ServerSocket server = listen()) {
            IpClient client = new IpClient("127.0.0.1", server.getLocalPort(), 5000);
            client.setReadTimeout(100);
            client.connect();
            try (Socket peer = server.accept()) {
                assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
                peer.getOutputStream().write('h');
                assertEquals('h', client.getInputStream().read());
                client.getOutputStream().write('i');
                assertEquals('i', peer.getInputStream().read());
                client.disconnect();
                assertEquals(-1, peer.getInputStream().read());
                assertNull(client.getSocket());
            }
        }
    }

    @Test
    void connectsThroughAnHttpProxy() throws Exception {
        try (ServerSocket proxy = listen()) {
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    String first = in.readLine();
                    while (!in.readLine().isEmpty()) {
                        // headers
                    }
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 Connection established\r\n\r\nhello".getBytes("ISO-8859-1"));
                    out.flush();
                    in.read();
                    return first;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            IpClient client = new IpClient("target.invalid", 2323, 5000);
            client.setProxyHost("127.0.0.1", proxy.getLocalPort());
            client.setProxyAuthentication(null, null);
            client.setProxyType("HTTP");
            client.connect();
            assertEquals("hello", new String(client.getInputStream().readNBytes(5), "ISO-8859-1"));
            client.disconnect();
            assertEquals("CONNECT target.invalid:2323 HTTP/1.1", request.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void refusedConnectionIsAnIpClientException() throws Exception {
        ServerSocket closed = listen();
        int port = closed.getLocalPort();
        closed.close();
        assertThrows(IpClientException.class, () -> new IpClient("127.0.0.1", port, 5000).connect());
    }
}
