package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.net.Socket;

/**
 * Opens the data connection of one transfer, in active or passive mode.
 */
interface FtpsClient$DataConnector
{
    /**
     * Sends the transfer command and returns the connected data socket, after the server's
     * preliminary reply was read.
     *
     * @param command the transfer command (RETR, STOR, LIST...).
     * @return the data socket.
     * @throws FtpException if the connection fails or the server refuses the command.
     */
    Socket openConnection(String command) throws FtpException;

    /**
     * Releases what the connector holds (a listening socket in active mode).
     */
    void close();
}
