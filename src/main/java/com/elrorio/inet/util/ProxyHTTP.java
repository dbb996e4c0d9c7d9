package com.elrorio.inet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * Tunnels a TCP connection through an HTTP proxy with the CONNECT method,
 * with basic authentication when a user is set.
 */
public class ProxyHTTP extends AbstractProxy {

    /**
     * Creates a proxy client for the given HTTP proxy.
     *
     * @param host the proxy host
     * @param port the proxy port
     */
    public ProxyHTTP(String host, int port) {
        super(host, port);
    }

    public void connect(SocketFactory factory, String host, int port, long timeout) throws Exception {
        Socket s = openProxySocket(factory, timeout);
        try {
            StringBuilder request = new StringBuilder();
            // The request line names the target, for example CONNECT example.org:443 HTTP/1.1.
            request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(host).append(':').append(port).append("\r\n");
            if (user != null) {
                // A null password is sent as empty. user:password is encoded as UTF-8, then
                // Base64.
                String credentials = user + ':' + (password == null ? "" : password);
                request.append("Proxy-Authorization: Basic ")
                       .append(java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                       .append("\r\n");
            }
            request.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = s.getInputStream();
            String status = readLine(in);
            String[] fields = status.split(" ");
            // Only a 2xx status, such as HTTP/1.1 200, opens the tunnel. Anything else, including
            // an empty line, is refused.
            if (fields.length < 2 || !fields[0].startsWith("HTTP/") || !fields[1].startsWith("2")) {
                throw new IOException("HTTP proxy refused the connection: " + status);
            }
            // The headers end at the first empty line. Every byte after it belongs to the tunnel.
            while (readLine(in).length() > 0) {
                // skip the response headers
            }
            // The timeout covered only the handshake, so the tunnel starts with no read timeout.
            s.setSoTimeout(0);
            socket = s;
        } catch (Exception e) {
            s.close();
            throw e;
        }
    }

    /**
     * Reads one header line byte by byte, so that nothing of the tunnelled data is consumed.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // CR bytes are dropped, so both CRLF and a bare LF end a line.
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("HTTP proxy closed the connection");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
