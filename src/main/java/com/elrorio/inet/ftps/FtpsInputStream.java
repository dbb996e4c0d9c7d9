package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.IOException;
import java.io.InputStream;

/**
 * FtpsInputStream wraps an {@link java.io.InputStream} instance that is used to read data from
 * an file on FTPS server. It provides a clean way to disconnect from server once transfer is
 * completed.
 */
public class FtpsInputStream
    extends InputStream
{
    private Ftps ftps;
    private InputStream inputStream;
    private boolean disconnectOnClose;

    /**
     * Creates and initializes instance of FtpsInputStream.
     * @param ftps instance of {@link Ftps} to use.
     * @param connect true to connect to server before opening the stream.
     * @param disconnect true to disconnect from server once transfer is completed.
     * @param filename files name to read.
     * @param offset offset to read data from.
     * @throws java.io.IOException if I/O error occurred.
     * @throws com.elrorio.inet.ftp.FtpException if FTP error occurred.
     */
    public FtpsInputStream(Ftps ftps, boolean connect, boolean disconnect, String filename,
                           long offset)
        throws IOException, FtpException
    {
        this.ftps = ftps;

        if (connect)
        {
            this.ftps.connect();
        }
        inputStream = ftps.getInputStream(filename, offset);
        disconnectOnClose = disconnect;
    }

    public int read() throws IOException
    {
        return inputStream.read();
    }

    public int read(byte[] b) throws IOException
    {
        return inputStream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return inputStream.read(b, off, len);
    }

    public void close() throws IOException
    {
        try
        {
            inputStream.close();
        }
        finally
        {
            if (disconnectOnClose)
            {
                ftps.disconnect();
            }
        }
    }

    public synchronized int available() throws IOException
    {
        return inputStream.available();
    }

    public synchronized long skip(long n) throws IOException
    {
        return inputStream.skip(n);
    }
}
