/*
 * Mutable host and port pair with the port kept within 0..65535. It has value-based equals and
 * hashCode and converts to InetAddress and InetSocketAddress. Constructors and setters apply the
 * same checks, so the range rule holds however the values are set, except through the no-argument
 * constructor.
 */
package com.elrorio.util.net;

import com.elrorio.util.Checks;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class Endpoint {

    /**
     * Null only after the no-argument constructor, until setHost is called; every other path
     * checks it.
     */
    private String host;
    /**
     * Defaults to 0 after the no-argument constructor.
     */
    private int port;

    private static final String portCheckText;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        portCheckText = new String(chars).intern();
    }

    /**
     * The host is checked non-null before it is stored, and the port is checked against the
     * inclusive range 0..65535. A port of 65536 therefore fails the check.
     */
    public Endpoint(String host, int port) {
        int guard = ConnectionException.guardCount;
        Checks.requireNonNull(host);
        this.host = host;
        Checks.requireInRange(port, 0L, 65535L, portCheckText);
        this.port = port;
        if (guard != 0) {
            int checksGuard = Checks.guardCount;
            checksGuard++;
            Checks.guardCount = checksGuard;
        }
    }

    public Endpoint(InetAddress address, int port) {
        // A null address becomes an empty host string instead of being rejected. Otherwise
        // getHostAddress supplies the numeric text form, e.g. 127.0.0.1.
        this(address != null ? address.getHostAddress() : "", port);
    }

    public Endpoint(InetSocketAddress address) {
        // getHostName can trigger a reverse lookup when the socket address was built from an IP
        // alone. A null address throws NullPointerException here.
        this(address.getHostName(), address.getPort());
    }

    /**
     * Leaves host null and port 0. Set both before calling equals, hashCode or the conversions.
     */
    public Endpoint() {}

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        Checks.requireNonNull(host);
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        Checks.requireInRange(port, 0L, 65535L, portCheckText);
        this.port = port;
    }

    /**
     * Resolves the host on each call, which may perform a DNS lookup. Throws UnknownHostException
     * if the name cannot be resolved.
     */
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    public InetSocketAddress toSocketAddress() {
        // InetSocketAddress(String, int) tries to resolve the host right away. If that fails it
        // returns an unresolved address rather than throwing.
        return new InetSocketAddress(host, port);
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of a subclass never equals a plain Endpoint,
        // even with the same host and port.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Endpoint that = (Endpoint) o;

        if (port != that.port) {
            return false;
        }
        if (!host.equals(that.host)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use host and port. Example: host "a" has hash 97, so
        // with port 80 the result is 97*31 + 80 = 3087.
        int result = host.hashCode();
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString() {
        int guard = ConnectionException.guardCount;
        String s = host + "" + port;
        if (Checks.guardCount != 0) {
            guard++;
            ConnectionException.guardCount = guard;
        }
        return s;
    }
}
