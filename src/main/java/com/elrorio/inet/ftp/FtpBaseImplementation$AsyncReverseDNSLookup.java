/*
 * Looks up a host name off the caller's thread; the static accessors give the result once the
 * thread has ended.
 */
package com.elrorio.inet.ftp;

import java.net.InetAddress;

/**
 * Resolves a host name to its IP address on a separate thread.
 */
class FtpBaseImplementation$AsyncReverseDNSLookup extends Thread {
    private String hostname = null;
    private boolean resolved = false;
    final FtpBaseImplementation outer;

    public FtpBaseImplementation$AsyncReverseDNSLookup(FtpBaseImplementation outer, String hostname) {
        super();
        this.outer = outer;
        this.hostname = hostname;
    }

    @Override
    public void run() {
        // On success, hostname is replaced with the numeric address text, for example localhost
        // usually becomes 127.0.0.1. On failure it keeps the original name and resolved stays
        // false, which is also its value until run finishes.
        boolean failed = false;
        try {
            hostname = InetAddress.getByName(hostname).getHostAddress();
        } catch (Exception e) {
            failed = true;
            resolved = false;
        } finally {
            if (!failed) {
                resolved = true;
            }
        }
    }

    static boolean isResolved(FtpBaseImplementation$AsyncReverseDNSLookup lookup) {
        return lookup.resolved;
    }

    static String getHostname(FtpBaseImplementation$AsyncReverseDNSLookup lookup) {
        return lookup.hostname;
    }
}
