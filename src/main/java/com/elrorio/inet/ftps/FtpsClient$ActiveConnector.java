package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ServerSocketUtil;

import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * A {@link FtpsClient$DataConnector} implementation for FTP connections in ACTIVE mode. When an active connection is
 * issued, the client listens for connections that are made by the server.
 */
class FtpsClient$ActiveConnector implements FtpsClient$DataConnector
{
    private final ServerSocket serverSocket;
    final FtpsClient client;

    public FtpsClient$ActiveConnector(FtpsClient client, int port, int backlog, boolean ssl, SSLContext context)
        throws FtpException
    {
        this.client = client;
        try
        {
            if (!ssl)
            {
                serverSocket = ServerSocketUtil.createServerSocket(port, backlog);
            }
            else
            {
                serverSocket = ServerSocketUtil.createServerSocket(
                    context.getServerSocketFactory(),
                    port,
                    backlog);

                ((SSLServerSocket)serverSocket).setUseClientMode(true);
            }

            configureTimeout();
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private void configureTimeout() throws FtpException
    {
        try
        {
            serverSocket.setSoTimeout(FtpsClient.getSettings(client).getTimeout());
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public Socket openConnection(String command) throws FtpException
    {
        client.sendCommand(command);

        Socket socket;

        try
        {
            socket = serverSocket.accept();

            if (socket instanceof SSLSocket)
            {
                ((SSLSocket)socket).startHandshake();
            }

        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        finally
        {
            client.readResponse();
        }

        return socket;
    }

    public int getLocalPort()
    {
        return serverSocket.getLocalPort();
    }

    public void close()
    {
        try
        {
            serverSocket.close();
        }
        catch (Exception e)
        {
            //ignore
        }
    }
}
