/*
 * A one-connection Telnet host for tests. A daemon thread accepts the client and, for TLS server
 * sockets, completes the handshake, then hands the socket to a future. Every send and read first
 * takes the socket from that future, so a test may start the client before touching the peer.
 * Bytes go out and come back as unsigned ints, which lets tests compare them with the command
 * constants and with bytes().
 */
package com.elrorio.inet.telnet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLSocket;

/**
 * A scripted telnet host on 127.0.0.1: the test sends its commands and text
 * and reads what the client sends back. It accepts (and shakes hands, over
 * TLS) in the background, so a client may connect first.
 */
public class TelnetPeer implements Closeable {
    /**
     * Telnet command bytes as defined in RFC 854; each command on the wire follows IAC (255).
     */
    public static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;

    private final ServerSocket server;
    /**
     * Completed once by the accept thread, with either the socket or the failure.
     */
    private final CompletableFuture<Socket> accepted = new CompletableFuture<>();
    private Socket socket;

    public TelnetPeer(ServerSocket server) {
        this.server = server;
        // Accepts a single connection only; later clients are never served.
        Thread t = new Thread(() -> {
            try {
                Socket s = server.accept();
                // A 5-second read timeout makes a missing reply fail the read instead of hanging
                // the test.
                s.setSoTimeout(5000);
                // Running the handshake here means the client's connect can complete before the
                // test first reads.
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).startHandshake();
                }
                accepted.complete(s);
            } catch (IOException e) {
                accepted.completeExceptionally(e);
            }
        });
        // As a daemon, an accept that never returns does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public static TelnetPeer plain() throws IOException {
        // Port 0 picks a free port, with a backlog of 1 on the loopback address only.
        return new TelnetPeer(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Synchronized so that every caller gets the same cached socket; it waits at most 5 seconds
     * for the accept and wraps any failure in an IOException.
     */
    private synchronized Socket socket() throws IOException {
        if (socket == null) {
            try {
                socket = accepted.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return socket;
    }

    /**
     * OutputStream.write keeps only the low 8 bits of each int, so 255 goes out as 0xFF.
     */
    public void send(int... bytes) throws IOException {
        OutputStream out = socket().getOutputStream();
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }

    public void send(String text) throws IOException {
        // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so no text is re-encoded.
        socket().getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        socket().getOutputStream().flush();
    }

    /** Read exactly n bytes, as unsigned values. */
    public List<Integer> read(int n) throws IOException {
        InputStream in = socket().getInputStream();
        List<Integer> bytes = new ArrayList<>();
        while (bytes.size() < n) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("end of stream after " + bytes);
            }
            bytes.add(b);
        }
        return bytes;
    }

    public String readText(int n) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b : read(n)) {
            // Each byte becomes the char with the same code, which is the reverse of send(String).
            sb.append((char) b);
        }
        return sb.toString();
    }

    /** The next byte, -1 at the end of the stream. */
    public int next() throws IOException {
        return socket().getInputStream().read();
    }

    public static List<Integer> bytes(int... values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    @Override
    public void close() throws IOException {
        // The socket is null if no test call ever took it from the future.
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
