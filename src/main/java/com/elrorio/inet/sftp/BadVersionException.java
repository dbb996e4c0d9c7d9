package com.elrorio.inet.sftp;

/**
 * Signals that the server speaks another version of the SFTP protocol.
 */
public class BadVersionException extends SftpException {

    private final int clientVersion;
    private final int serverVersion;

    public BadVersionException(int clientVersion, int serverVersion) {
        super("Client version " + clientVersion + ", server version " + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public int getServerVersion() {
        return serverVersion;
    }
}
