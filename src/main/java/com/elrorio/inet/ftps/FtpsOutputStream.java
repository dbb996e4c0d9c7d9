package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * FtpsOutputStream wraps an {@link java.io.OutputStream} instance that is used to write data to
 * a file on FTPS server. It provides a clean way to disconnect from a server once transfer is
 * completed.
 */
public class FtpsOutputStream
    extends OutputStream
{
    private Ftps ftps;
    private OutputStream outputStream;
    private boolean disconnectOnClose;

    /**
     * Creates and initializes instance of FtpsOutputStream.
     * @param ftps instance of {@link Ftps} to use.
     * @param connect true to connect to server before opening the stream.
     * @param disconnect true to disconnect from server once transfer is completed.
     * @param filename files name to write.
     * @param offset offset to write data to.
     * @param append true to append to existing file.
     * @throws FtpException if FTP error occurred.
     * @throws IOException if I/O error occurred.
     */
    public FtpsOutputStream(Ftps ftps, boolean connect, boolean disconnect, String filename,
                            long offset, boolean append)
        throws FtpException, IOException
    {
        this.ftps = ftps;
        disconnectOnClose = disconnect;

        if (connect)
        {
            this.ftps.connect();
        }
        outputStream = ftps.getOutputStream(filename, offset, append);
    }

    public void close() throws IOException
    {
        try
        {
            outputStream.close();
        }
        finally
        {
            if (disconnectOnClose)
            {
                ftps.disconnect();
            }
        }
    }

    public void flush() throws IOException
    {
        outputStream.flush();
    }

    public void write(byte[] b) throws IOException
    {
        outputStream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        outputStream.write(b, off, len);
    }

    public void write(int b) throws IOException
    {
        outputStream.write(b);
    }
}
