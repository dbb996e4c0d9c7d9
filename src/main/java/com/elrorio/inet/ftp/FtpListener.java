/*
 * Declares one callback for each kind of FTP client event; an FtpEvent's accept method picks the
 * callback that fits it, so every implementing class must define all nine.
 */
package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the events of an FTP client.
 */
public interface FtpListener extends EventListener {

    void changeDir(FtpChangeDirEvent event);

    void commandSent(FtpCommandEvent event);

    void connected(FtpConnectedEvent event);

    void connectionLost(FtpConnectionLostEvent event);

    void listing(FtpListingEvent event);

    void progress(FtpProgressEvent event);

    void renameFile(FtpRenameFileEvent event);

    void responseReceived(FtpResponseEvent event);

    void upload(FtpUploadEvent event);
}
