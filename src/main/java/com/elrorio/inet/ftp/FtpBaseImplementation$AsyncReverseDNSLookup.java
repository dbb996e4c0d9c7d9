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
        boolean flag = false;
        try {
            hostname = InetAddress.getByName(hostname).getHostAddress();
        } catch (Exception e) {
            flag = true;
            resolved = false;
        } finally {
            if (!flag) {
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
