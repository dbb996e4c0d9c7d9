/*
 * Copies a stream unchanged in blocks sized by the owning Ftps, writing and flushing each block
 * and firing a progress event after it. The loop ends at end of input or, without error, when the
 * owner reports an interruption. Any IOException becomes an FtpException carrying the original as
 * cause.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpProgressEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Ftps$BinaryMode extends Ftps$TransferMode {
    final Ftps ftps;

    public Ftps$BinaryMode(Ftps ftps) {
        super(ftps, Ftps.BINARY);
        this.ftps = ftps;
    }

    @Override
    public long transmit(InputStream is, OutputStream os, String localFile, int direction, long totalSize, long offset) throws FtpException {
        // Allocated once per transfer; each read fills at most this many bytes.
        byte[] buffer = new byte[Ftps.blockSizeOf(ftps)];
        long bytesTransferred = 0;
        try {
            int bytesRead = is.read(buffer);
            while (bytesRead != -1) {
                // Checked before each write, so an interrupted transfer stops with the count so
                // far and without throwing.
                if (ftps.interrupted()) {
                    return bytesTransferred;
                }
                os.write(buffer, 0, bytesRead);
                os.flush();
                bytesTransferred += bytesRead;
                // Position adds offset to the bytes moved in this call, so a resumed transfer
                // reports absolute progress: offset 1000 plus one 512-byte read reports 1512.
                ftps.fireEvent(new FtpProgressEvent(ftps, localFile, Ftps.currentPathOf(ftps), direction, bytesTransferred + offset, bytesRead, totalSize));
                bytesRead = is.read(buffer);
            }
            return bytesTransferred;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
