package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * A {@link FtpsClient$DataConnector} implementation for FTP connections in PASSIVE mode. When a passive connection is
 * issued, the client connects to the address given by the server.
 */
class FtpsClient$PassiveConnector implements FtpsClient$DataConnector
{
    private ConnectionParameters connectionParameters;
    private boolean connectBeforeCommand = false;
    private final boolean useSsl;
    private String serverHost;
    private FtpsClient ftps;
    final FtpsClient client;
    private static final String[] MESSAGES = {
        unmask(""),
        unmask("")
    };

    // message strings are stored masked with a five-part key
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public FtpsClient$PassiveConnector(FtpsClient client, FtpsClient ftps, String hostname, String serverHost,
                                       int port, int timeout, boolean ssl, boolean connectBeforeCommand)
    {
        super();
        this.client = client;
        this.ftps = ftps;

        connectionParameters = new ConnectionParameters(hostname, port, timeout);

        this.useSsl = ssl;

        this.serverHost = serverHost;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public FtpsClient$PassiveConnector(FtpsClient client, FtpsClient ftps, String hostname, String serverHost,
                                       int port, int timeout, boolean ssl, boolean connectBeforeCommand,
                                       String proxy, int proxyPort, String proxyUser, String proxyPass,
                                       String ntDomain)
    {
        super();
        this.client = client;
        this.ftps = ftps;

        connectionParameters = new ConnectionParameters(
            hostname,
            port,
            timeout,
            proxy,
            proxyPort,
            proxyUser,
            proxyPass,
            ntDomain);

        this.useSsl = ssl;

        this.serverHost = serverHost;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public Socket openConnection(String command) throws FtpException
    {
        boolean sent = false;
        try
        {
            if (!connectBeforeCommand)
            {
                client.sendCommand(command);
                sent = true;
            }

            Socket socket = createDataSocket();

            if (useSsl)
            {
                socket = FtpsClient.createSslSocket(client, socket, true);

                ((SSLSocket)socket).startHandshake();
            }

            FtpsClient.configureSocket(client, socket);

            if (connectBeforeCommand)
            {
                client.sendCommand(command);
                sent = true;
            }

            return socket;
        }
        catch (Exception e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        finally
        {
            // only a command that was sent has a reply to read
            if (sent)
            {
                client.readResponse();
            }
        }
    }

    private Socket createDataSocket() throws FtpException
    {
        Socket socket;

        try
        {
            connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(client));
            connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(client));
            socket = connectionParameters.createSocket();
        }
        catch (IOException e)
        {
            // fall back to the host of the control connection:
            if (connectionParameters.getHost().equals(serverHost) == false)
            {
                FtpsClient.getLogger(client).log(
                    MESSAGES[0] + connectionParameters.getHost() + MESSAGES[1] + serverHost);

                ftps.serverHost = serverHost;
                try
                {
                    connectionParameters = new ConnectionParameters(
                        serverHost,
                        connectionParameters.getPort(),
                        connectionParameters.getConnectionTimeout());
                    connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(client));
                    connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(client));
                    socket = connectionParameters.createSocket();
                }
                catch (Exception e2)
                {
                    throw new FtpException(e2.getMessage(), e);
                }
            }
            else
            {
                throw new FtpException(MESSAGES[0] + connectionParameters.getHost(), e);
            }
        }

        return socket;
    }

    public void close()
    {
    }

    public void setConnectBeforeCommand(boolean connectBeforeCommand)
    {
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public boolean getConnectBeforeCommand()
    {
        return connectBeforeCommand;
    }
}
