package com.elrorio.inet.ftp;

/**
 * The control-connection side of an FTP client that a request runs over:
 * it sends one command and receives its whole (multi-line) reply.
 */
public interface ClientProtocolInterpreter {

    /**
     * Callers pair each sendCommand with receiveReply so replies stay in step.
     */
    void sendCommand(String command) throws FtpException;

    String receiveReply() throws FtpException;
}
