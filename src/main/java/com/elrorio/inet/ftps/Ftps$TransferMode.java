package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A way of copying the data of one transfer between the data connection and the local side.
 * The modes are 0 (auto), 1 (text) and 2 (binary), as in {@link Ftps#getMode()}.
 */
abstract class Ftps$TransferMode {

    /**
     * Ftps makes one instance of each mode in its constructor and stores it at the index equal to
     * its mode number, and transfer() picks one by that index.
     */
    Ftps$TransferMode(Ftps owner, int mode) {
    }

    /**
     * Copies the data from <code>is</code> to <code>os</code>.
     *
     * @param is        the stream to read from.
     * @param os        the stream to write to.
     * @param localFile the name of the transferred file.
     * @param direction {@link com.elrorio.inet.ftp.FtpProgressEvent#UPLOAD} or
     *                  {@link com.elrorio.inet.ftp.FtpProgressEvent#DOWNLOAD}.
     * @param totalSize the size of the file, or -1 if unknown.
     * @param offset    the number of bytes transferred before this call (resumed transfers).
     * @return the number of bytes written.
     * @throws FtpException if the data cannot be copied.
     */
    public abstract long transmit(InputStream is, OutputStream os, String localFile, int direction,
                                  long totalSize, long offset) throws FtpException;
}
