package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ConnectionParametersTest {

    interface Script {
        void run(Socket peer) throws Exception;
    }

    /** Runs a scripted peer for one connection on 127.0.0.1; the future fails if the script does. */
    static CompletableFuture<Void> peer(ServerSocket server, Script script) {
        return CompletableFuture.runAsync(() -> {
            try (Socket s = server.accept()) {
                script.run(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static ServerSocket listen() throws IOException {
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    static String readHello(Socket socket) throws IOException {
        try (socket) {
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static ConnectionParameters viaProxy(ServerSocket proxy, String type) {
        ConnectionParameters p = new ConnectionParameters("target.example", 4711, 5000L,
                "127.0.0.1", proxy.getLocalPort(), "user", "secret", null);
        p.setProxyType(type);
        return p;
    }

    @Test
    void connectsDirectlyToServerSocket() throws Exception {
        try (ServerSocket server = ServerSocketUtil.createServerSocket(0, 5)) {
            CompletableFuture<Void> done = peer(server, s -> s.getOutputStream().write("hello".getBytes()));
            ConnectionParameters p = new ConnectionParameters("127.0.0.1", server.getLocalPort(), 5000);
            p.setSoTimeout(4000);
            p.setTcpNoDelay(true);
            Socket socket = p.createSocket();
            assertEquals(4000, socket.getSoTimeout());
            assertTrue(socket.getTcpNoDelay());
            assertEquals("hello", readHello(socket));
            done.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void tunnelsThroughHttpProxyWithBasicAuth() throws Exception {
        try (ServerSocket proxy = listen()) {
            CompletableFuture<Void> done = peer(proxy, s -> {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                List<String> request = new ArrayList<>();
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    request.add(line);
                }
                assertEquals("CONNECT target.example:4711 HTTP/1.1", request.get(0));
                assertTrue(request.contains("Proxy-Authorization: Basic "
                        + Base64.getEncoder().encodeToString("user:secret".getBytes())), request.toString());
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\nhello".getBytes());
            });
            assertEquals("hello", readHello(viaProxy(proxy, "http").createSocket()));
            done.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void tunnelsThroughSocks5ProxyWithPasswordByDefault() throws Exception {
        try (ServerSocket proxy = listen()) {
            CompletableFuture<Void> done = peer(proxy, s -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] greeting = new byte[4];
                in.readFully(greeting);
                assertArrayEquals(new byte[] {5, 2, 0, 2}, greeting);
                out.write(new byte[] {5, 2});
                byte[] auth = new byte[1 + 1 + 4 + 1 + 6];
                in.readFully(auth);
                assertEquals("\u0001\u0004user\u0006secret", new String(auth, StandardCharsets.US_ASCII));
                out.write(new byte[] {1, 0});
                byte[] request = new byte[5 + 14 + 2];
                in.readFully(request);
                assertArrayEquals(new byte[] {5, 1, 0, 3, 14}, java.util.Arrays.copyOf(request, 5));
                assertEquals("target.example", new String(request, 5, 14, StandardCharsets.US_ASCII));
                assertEquals(4711, ((request[19] & 0xFF) << 8) | (request[20] & 0xFF));
                out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0x12, 0x34});
                out.write("hello".getBytes());
            });
            assertEquals("hello", readHello(viaProxy(proxy, null).createSocket()));
            done.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void proxyRefusalsAndUnknownTypesFail() throws Exception {
        try (ServerSocket proxy = listen()) {
            peer(proxy, s -> {
                new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
            });
            IOException e = assertThrows(IOException.class, () -> viaProxy(proxy, "HTTP").createSocket());
            assertTrue(e.getMessage().contains("407"), e.getMessage());

            peer(proxy, s -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(new byte[4]);
                s.getOutputStream().write(new byte[] {5, 0});
                in.readFully(new byte[5 + 14 + 2]);
                s.getOutputStream().write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            });
            e = assertThrows(IOException.class, () -> viaProxy(proxy, "socks5").createSocket());
            assertTrue(e.getMessage().contains("reply code 5"), e.getMessage());

            assertThrows(IOException.class, () -> viaProxy(proxy, "FTP").createSocket());
        }
    }
}
