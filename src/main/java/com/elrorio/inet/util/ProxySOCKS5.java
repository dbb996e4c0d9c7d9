/*
 * Runs the SOCKS5 client handshake on a socket opened to the proxy. It offers the authentication
 * methods, optionally sends user and password, and then asks for a CONNECT to the target host and
 * port. Once a success reply is read in full, the socket is stored for getSocket. On any failure
 * the socket is closed and the exception passes on.
 */
package com.elrorio.inet.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * Tunnels a TCP connection through a SOCKS5 proxy (RFC 1928), with user/password
 * authentication (RFC 1929) when a user is set.
 */
public class ProxySOCKS5 extends AbstractProxy {
    private static final int VERSION = 5;
    private static final int NO_AUTH = 0;
    private static final int USER_PASSWORD = 2;
    private static final int CONNECT = 1;
    private static final int IPV4 = 1;
    private static final int DOMAIN = 3;
    private static final int IPV6 = 4;

    /**
     * Creates a proxy client for the given SOCKS5 proxy.
     *
     * @param host the proxy host
     * @param port the proxy port
     */
    public ProxySOCKS5(String host, int port) {
        super(host, port);
    }

    public void connect(SocketFactory factory, String host, int port, long timeout) throws Exception {
        Socket s = openProxySocket(factory, timeout);
        try {
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());

            // The greeting is the version, a count of methods, then the methods; user/password is
            // offered only when a user is set.
            if (user != null) {
                out.write(new byte[] { VERSION, 2, NO_AUTH, USER_PASSWORD });
            } else {
                out.write(new byte[] { VERSION, 1, NO_AUTH });
            }
            out.flush();
            if (in.readUnsignedByte() != VERSION) {
                throw new IOException("Not a SOCKS5 proxy");
            }
            int method = in.readUnsignedByte();
            // The user/password sub-negotiation is version 1, then the user and password, each
            // preceded by a one-byte length.
            if (method == USER_PASSWORD && user != null) {
                byte[] u = user.getBytes(StandardCharsets.UTF_8);
                byte[] p = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
                out.write(1);
                out.write(u.length);
                out.write(u);
                out.write(p.length);
                out.write(p);
                out.flush();
                // Skips the sub-negotiation version byte, so only the status byte decides success;
                // 0 means accepted.
                in.readUnsignedByte();
                if (in.readUnsignedByte() != 0) {
                    throw new IOException("SOCKS5 proxy refused the user " + user);
                }
            } else if (method != NO_AUTH) {
                throw new IOException("SOCKS5 proxy accepts none of the offered authentication methods");
            }

            out.write(new byte[] { VERSION, CONNECT, 0 });
            if (host.indexOf(':') >= 0) {
                out.write(IPV6);
                out.write(InetAddress.getByName(host).getAddress());
            } else if (host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                out.write(IPV4);
                out.write(InetAddress.getByName(host).getAddress());
            } else {
                byte[] name = host.getBytes(StandardCharsets.US_ASCII);
                out.write(DOMAIN);
                out.write(name.length);
                out.write(name);
            }
            // The port goes out big-endian, as write(int) keeps only the low 8 bits; 8080 becomes
            // 0x1F then 0x90.
            out.write(port >> 8);
            out.write(port);
            out.flush();

            in.readUnsignedByte();
            int reply = in.readUnsignedByte();
            if (reply != 0) {
                throw new IOException("SOCKS5 proxy refused the connection, reply code " + reply);
            }
            // Skips the reserved byte, then reads the type of the bound address the proxy reports.
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            // A domain reply carries its own length byte; for example, a 9-byte name is followed
            // by 11 bytes counting the two port bytes.
            int length = type == IPV4 ? 4 : type == IPV6 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[length + 2]);
            // The timeout covered only the connect and the handshake; tunnelled reads then wait
            // without limit.
            s.setSoTimeout(0);
            socket = s;
        } catch (Exception e) {
            s.close();
            throw e;
        }
    }
}
