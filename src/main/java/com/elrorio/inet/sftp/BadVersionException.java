package com.elrorio.inet.sftp;

/**
 * Signals that the server speaks another version of the SFTP protocol.
 */
public class BadVersionException extends SftpException {

    public BadVersionException(int clientVersion, int serverVersion) {
        // Gives, for example, "Client version 3, server version 4".
        super("Client version " + clientVersion + ", server version " + serverVersion);
    }
}
