package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The control connection of an FTPS session. It sends the commands, reads the replies, secures
 * the channel (TLS from the first byte, or after AUTH) and opens the data connections.
 * <p>
 * {@link Ftps} creates it through its connection strategy. It may also be used on its own, with
 * <code>null</code> as the {@link Ftps} source; data connections are then passive:
 * <pre>
 * FtpsClient client = FtpsClient.createProtected(null,
 *     new ConnectionParameters(host, 990, 30000), context, null, null);
 * client.userName(user);
 * client.password(password);
 * client.sendCommand("PWD");
 * FtpsReply reply = client.readResponse();
 * client.disconnect();
 * </pre>
 */
public class FtpsClient
{
    private static final String ENCODING = "UTF-8";
    /**
     * find() looks for the six numbers anywhere in the reply text, such as inside the parentheses
     * of a 227 reply.
     */
    private static final Pattern HOST_PORT = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    /**
     * The host of the control connection; passive data connections fall back to it.
     */
    String serverHost;

    /**
     * This may be null; then there is no linger, no proxy and only passive mode.
     */
    private final Ftps source;
    private final SSLContext context;
    private final String[] cipherSuites;
    private Logger2 logger;
    private final int timeout;

    private Socket plainSocket = null;
    private Socket socket = null;
    private BufferedReader reader = null;
    private OutputStream writer = null;
    private int sendBufferSize;
    private int receiveBufferSize;

    private boolean secured = false;
    private boolean protectedData = false;
    private boolean shutdownCCC = false;
    private FtpsCertificateVerifier verifier = null;

    private FtpsClient(Ftps source, ConnectionParameters connection, SSLContext context, String[] cipherSuites,
                       Logger2 logger, boolean secure) throws FtpException
    {
        this.source = source;
        this.context = context;
        this.cipherSuites = cipherSuites;
        this.logger = logger;
        this.serverHost = connection.getHost();
        this.timeout = (int) connection.getConnectionTimeout();
        try
        {
            plainSocket = connection.createSocket();
            socket = plainSocket;
            // The buffer sizes of the control socket are kept and later given to the passive data
            // sockets.
            sendBufferSize = plainSocket.getSendBufferSize();
            receiveBufferSize = plainSocket.getReceiveBufferSize();
            configureSocket(this, plainSocket);
            if (secure)
            {
                // For implicit FTPS the handshake comes before the streams are opened, so that the
                // welcome reply is read through TLS.
                startTls();
            }
            openStreams();
            readResponse();
        }
        catch (IOException e)
        {
            // Any partly opened socket is released before the failure is passed on.
            close();
            throw new FtpException(e.getMessage(), e);
        }
        catch (FtpException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Connects without security; the welcome reply is read. {@link #authorize} may secure the
     * channel later.
     *
     * @param source       the {@link Ftps} whose data connection settings are used, or <code>null</code>.
     * @param connection   host, port, timeout and proxy of the control connection.
     * @param context      the context of the TLS sockets.
     * @param cipherSuites the cipher suites to enable, or <code>null</code> for the context's default.
     * @param logger       the logger for warnings, or <code>null</code> for standard error.
     * @return the connected client.
     * @throws FtpException if the connection fails.
     */
    public static FtpsClient createUnprotected(Ftps source, ConnectionParameters connection, SSLContext context,
                                               String[] cipherSuites, Logger2 logger) throws FtpException
    {
        return new FtpsClient(source, connection, context, cipherSuites, logger, false);
    }

    /**
     * Connects with TLS from the first byte (implicit FTPS); the welcome reply is read.
     *
     * @see #createUnprotected
     */
    public static FtpsClient createProtected(Ftps source, ConnectionParameters connection, SSLContext context,
                                             String[] cipherSuites, Logger2 logger) throws FtpException
    {
        return new FtpsClient(source, connection, context, cipherSuites, logger, true);
    }

    private void startTls() throws IOException
    {
        // The TLS socket is layered with autoClose off, so closing it after CCC ends only the TLS
        // layer and leaves the plain control socket usable; close() therefore has to close both
        // sockets.
        socket = wrap(this, plainSocket, true, false);
        ((SSLSocket)socket).startHandshake();
        secured = true;
    }

    private void openStreams() throws IOException
    {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
        writer = socket.getOutputStream();
    }

    /**
     * Sends a command, without reading the reply.
     *
     * @param command the command line, without its line end.
     * @throws FtpException if the command cannot be sent.
     */
    public synchronized void sendCommand(String command) throws FtpException
    {
        if (writer == null)
        {
            throw new FtpException("Not connected");
        }
        try
        {
            // FTP commands end with CRLF; the text is sent as UTF-8, like the replies are read.
            writer.write((command + "\r\n").getBytes(ENCODING));
            writer.flush();
        }
        catch (IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Reads one reply, with all the lines of a multi-line reply.
     *
     * @return the reply.
     * @throws FtpException if the reply cannot be read, or its code is 400 or above (the
     * exception message is then the reply text).
     */
    public synchronized FtpsReply readResponse() throws FtpException
    {
        if (reader == null)
        {
            throw new FtpException("Not connected");
        }
        FtpsReply reply;
        try
        {
            String line = readLine();
            StringBuffer text = new StringBuffer(line);
            // A multi-line reply opens with the code and '-' and ends at the first line that
            // starts with the same code and a space. For example, "230-Welcome", "more text", "230
            // Done" are read as one reply.
            if (line.length() > 3 && line.charAt(3) == '-')
            {
                String last = line.substring(0, 3) + " ";
                do
                {
                    line = readLine();
                    text.append('\n').append(line);
                }
                while (!line.startsWith(last));
            }
            // A line shorter than three characters, or one without a number at its start, raises a
            // RuntimeException, which is turned into "Bad reply" below.
            reply = new FtpsReply(Integer.parseInt(text.substring(0, 3)), text.toString());
        }
        catch (IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        catch (RuntimeException e)
        {
            throw new FtpException("Bad reply: " + e.getMessage(), e);
        }
        // The error is thrown only after every line of the reply was read, so the stream stays at
        // the start of the next reply.
        if (reply.getCode() >= 400)
        {
            throw new FtpException(reply.getText());
        }
        return reply;
    }

    private String readLine() throws IOException
    {
        // The end of the stream becomes an IOException, so a closed server is reported as a
        // connection failure and never passed on as a null line.
        String line = reader.readLine();
        if (line == null)
        {
            throw new IOException("Connection closed by the server");
        }
        return line;
    }

    // sends a command and reads its reply
    synchronized FtpsReply command(String command) throws FtpException
    {
        sendCommand(command);
        return readResponse();
    }

    /**
     * Sends USER.
     *
     * @return the reply; 331 or 332 ask for a password or an account.
     */
    public FtpsReply userName(String name) throws FtpException
    {
        return command("USER " + name);
    }

    /**
     * Sends PASS.
     */
    public FtpsReply password(String password) throws FtpException
    {
        return command("PASS " + password);
    }

    /**
     * Sends ACCT.
     */
    public FtpsReply account(String account) throws FtpException
    {
        return command("ACCT " + account);
    }

    /**
     * Sends AUTH with the given mechanism and, once the server agrees, secures the control
     * channel with a TLS handshake.
     *
     * @param mechanism the security mechanism, as given.
     */
    public FtpsReply authorize(String mechanism) throws FtpException
    {
        FtpsReply reply = command("AUTH " + mechanism);
        try
        {
            startTls();
            // The streams are recreated on the TLS socket. The old reader is dropped with anything
            // it buffered, so this must happen only when no reply is pending.
            openStreams();
        }
        catch (IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        return reply;
    }

    /**
     * Sends PBSZ 0, the buffer size of TLS.
     */
    public FtpsReply bufferSize() throws FtpException
    {
        return command("PBSZ 0");
    }

    /**
     * Sends PROT with the given level; after 'P' the data connections use TLS. When the command
     * channel is to be cleared (see {@link #setShutdownCCC}), CCC follows and the control
     * connection goes on without TLS.
     *
     * @param level 'C' (clear) or 'P' (private).
     */
    public FtpsReply protectionLevel(char level) throws FtpException
    {
        FtpsReply reply = command("PROT " + level);
        // command throws when PROT is refused, so the data protection changes only when the server
        // accepted the level. Connectors created after this use the new value.
        protectedData = level == 'P';
        // CCC is sent only while the channel is secured, so a second PROT does not clear it again.
        if (shutdownCCC && secured)
        {
            clearCommandChannel();
        }
        return reply;
    }

    private synchronized void clearCommandChannel() throws FtpException
    {
        // CCC is sent and answered over TLS, and only then does the channel go back to the plain
        // socket.
        command("CCC");
        try
        {
            // the TLS layer ends; the plain socket under it stays open
            socket.close();
            socket = plainSocket;
            secured = false;
            // Commands and replies from now on use the plain socket's streams.
            openStreams();
        }
        catch (IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Sets whether the command channel goes back to plain text (CCC) after the data protection
     * level was set.
     */
    public void setShutdownCCC(boolean shutdownCCC)
    {
        this.shutdownCCC = shutdownCCC;
    }

    public FtpsCertificateVerifier getFtpsCertificateVerifier()
    {
        return verifier;
    }

    public void setFtpsCertificateVerifier(FtpsCertificateVerifier verifier)
    {
        this.verifier = verifier;
    }

    /**
     * @return the timeout of the sockets in milliseconds.
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * @return <code>true</code> while the control connection is open.
     */
    public boolean isConnected()
    {
        return socket != null && !socket.isClosed();
    }

    /**
     * Sends QUIT and closes the connection. Errors are ignored.
     */
    public synchronized void disconnect()
    {
        try
        {
            // QUIT is sent only on an open connection. Its failure is ignored because the sockets
            // are closed below either way.
            if (isConnected())
            {
                command("QUIT");
            }
        }
        catch (FtpException e)
        {
            // closed anyway
        }
        close();
    }

    private void close()
    {
        // Both sockets are closed because the TLS socket of the control channel does not close the
        // plain one.
        IoUtils.closeQuietly(socket);
        IoUtils.closeQuietly(plainSocket);
        socket = null;
        plainSocket = null;
        reader = null;
        // With the streams cleared, any later command fails with "Not connected".
        writer = null;
        secured = false;
    }

    /**
     * Opens the data connection for a transfer command: passive unless the {@link Ftps} source is
     * set to active, with TLS when the protection level is 'P'. The preliminary reply has been read
     * when it returns.
     *
     * @param command the transfer command (RETR, STOR, LIST...).
     * @param offset  the restart offset sent with REST just before the command, if above 0.
     * @return the data socket.
     */
    synchronized Socket openDataConnection(String command, long offset) throws FtpException
    {
        // When there is no source, passive mode is the only choice, because the active connector
        // reads its port range and port address from the source.
        DataConnector connector = (source == null || source.getPassive()) ?
            createPassiveConnector() : createActiveConnector();
        try
        {
            // REST has to come right before the transfer command it applies to. In passive mode
            // the order is PASV, REST and then the command.
            if (offset > 0)
            {
                command("REST " + offset);
            }
            Socket data = connector.openConnection(command);
            configureSocket(this, data);
            return data;
        }
        catch (IOException e)
        {
            throw new FtpException(e.getMessage(), e);
        }
        finally
        {
            // Closing the connector releases only the listening socket of active mode; the
            // accepted data socket stays open. The passive close does nothing.
            connector.close();
        }
    }

    private DataConnector createPassiveConnector() throws FtpException
    {
        String text = command("PASV").getText();
        Matcher m = HOST_PORT.matcher(text);
        if (!m.find())
        {
            throw new FtpException("Bad reply to PASV: " + text);
        }
        String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        if (source != null && source.getProxyHostname() != null)
        {
            return new PassiveConnector(this, this, host, serverHost, port, timeout, protectedData, false,
                source.getProxyHostname(), source.getProxyPort(), source.getProxyUsername(),
                source.getProxyPassword(), null);
        }
        return new PassiveConnector(this, this, host, serverHost, port, timeout, protectedData, false);
    }

    private DataConnector createActiveConnector() throws FtpException
    {
        int start = source.getDataPortStart();
        int end = Math.max(start, source.getDataPortEnd());
        ActiveConnector connector = null;
        // The ports from start to end are tried in turn until one can be bound. Because end is at
        // least start, one port is always tried. Only the failure on the last port is thrown.
        for (int port = start; connector == null; port++)
        {
            try
            {
                connector = new ActiveConnector(this, port, 1, protectedData, context);
            }
            catch (FtpException e)
            {
                if (port >= end)
                {
                    throw e;
                }
            }
        }
        try
        {
            ActiveModeData data = createActiveModeData(connector.getLocalPort());
            command((data.isEPRTRequired() ? "EPRT " : "PORT ") + data.getCommandData());
        }
        catch (FtpException e)
        {
            // The listening socket is released when PORT or EPRT is refused; otherwise it would
            // stay bound.
            connector.close();
            throw e;
        }
        return connector;
    }

    // the address given in PORT or EPRT: the port address of the source if set, else the local
    // address of the control connection
    private ActiveModeData createActiveModeData(int port) throws FtpException
    {
        String host = source.getPortAddress();
        if (host == null)
        {
            // This is the local address of the control connection, the interface the server
            // already reaches.
            host = socket.getLocalAddress().getHostAddress();
        }
        else
        {
            AsyncReverseDNSLookup lookup = new AsyncReverseDNSLookup(this, host);
            lookup.start();
            try
            {
                // The wait is at most the timeout in milliseconds; a timeout of 0 waits until the
                // lookup ends. A lookup that is still running, was interrupted or failed counts as
                // unresolved.
                lookup.join(timeout);
            }
            catch (InterruptedException e)
            {
                // checked below
            }
            if (!AsyncReverseDNSLookup.isResolved(lookup))
            {
                throw new FtpException("Cannot resolve " + host);
            }
            host = AsyncReverseDNSLookup.getHost(lookup);
        }
        String data;
        if (host.indexOf(':') >= 0)
        {
            // A ':' means an IPv6 address, which PORT cannot carry, so the EPRT form with protocol
            // 2 is used. isEPRTRequired detects it by the leading '|'.
            data = "|2|" + host + "|" + port + "|";
        }
        else
        {
            data = host.replace('.', ',') + "," + (port >> 8) + "," + (port & 255);
        }
        return new ActiveModeData(this, host, data);
    }

    private static Socket wrap(FtpsClient client, Socket socket, boolean clientMode, boolean autoClose)
        throws IOException
    {
        // TLS is layered over a socket that is already connected. The control host name is given
        // as the peer for the session, also for data sockets.
        SSLSocket ssl = (SSLSocket)client.context.getSocketFactory().createSocket(
            socket, client.serverHost, socket.getPort(), autoClose);
        if (client.cipherSuites != null)
        {
            ssl.setEnabledCipherSuites(client.cipherSuites);
        }
        ssl.setUseClientMode(clientMode);
        return ssl;
    }

    static Socket createSslSocket(FtpsClient client, Socket socket, boolean clientMode) throws IOException
    {
        // Data sockets use autoClose, so closing the TLS socket also closes its TCP socket.
        return wrap(client, socket, clientMode, true);
    }

    static void configureSocket(FtpsClient client, Socket socket) throws IOException
    {
        // The same timeout applies to every blocking read on the socket.
        socket.setSoTimeout(client.timeout);
        // A negative linger, or no source, leaves SO_LINGER at the system default.
        int linger = client.source == null ? -1 : client.source.getLinger();
        if (linger >= 0)
        {
            socket.setSoLinger(true, linger);
        }
    }

    static int getSendBufferSize(FtpsClient client)
    {
        return client.sendBufferSize;
    }

    static int getReceiveBufferSize(FtpsClient client)
    {
        return client.receiveBufferSize;
    }

    static synchronized Logger2 getLogger(FtpsClient client)
    {
        if (client.logger == null)
        {
            client.logger = new Logger2(System.err);
        }
        return client.logger;
    }

    /**
     * A {@link DataConnector} implementation for FTP connections in ACTIVE mode. When an active connection is
     * issued, the client listens for connections that are made by the server.
     */
    static class ActiveConnector implements DataConnector
    {
        private final ServerSocket serverSocket;
        final FtpsClient client;

        public ActiveConnector(FtpsClient client, int port, int backlog, boolean ssl, SSLContext context)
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
                serverSocket.setSoTimeout(client.getTimeout());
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
                // accept waits no longer than the client timeout that configureTimeout set; on
                // timeout the connect fails.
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
                // The reply is read in finally, so the control stream stays in step even when
                // accept or the handshake fails. If that reply is 400 or above, its exception
                // replaces the one from the try block.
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

    /**
     * Abstraction for the hostname and command data (host/data/etc.) for ACTIVE mode.
     */
    static class ActiveModeData
    {
        private String hostname = null;
        private String commandData = null;
        final FtpsClient client;

        public ActiveModeData(FtpsClient client, String hostname, String commandData)
        {
            super();
            this.client = client;
            this.hostname = hostname;
            this.commandData = commandData;
        }

        public String getHostname()
        {
            return hostname;
        }

        public String getCommandData()
        {
            return commandData;
        }

        public boolean isEPRTRequired()
        {
            return getCommandData().startsWith("|");
        }
    }

    /**
     * Resolves a host name to an address on a background thread.<br>
     * Instances of this class are fire and forget. The result of each attempt is obtained
     * by the {@link #getHost} and {@link #isResolved} methods.
     */
    static class AsyncReverseDNSLookup extends Thread
    {
        private String host = null;
        private boolean resolved = false;
        final FtpsClient client;

        public AsyncReverseDNSLookup(FtpsClient client, String host)
        {
            super();
            this.client = client;
            this.host = host;
        }

        @Override
        public void run()
        {
            boolean failed = false;
            try
            {
                // The name is replaced by its address text only when the lookup succeeds. The
                // caller reads the result after join.
                host = InetAddress.getByName(host).getHostAddress();

            }
            catch(Exception e)
            {
                failed = true;
                resolved = false;

            }
            finally
            {
                if (!failed)
                {
                    resolved = true;
                }
            }
        }

        static boolean isResolved(AsyncReverseDNSLookup lookup)
        {
            return lookup.resolved;
        }

        static String getHost(AsyncReverseDNSLookup lookup)
        {
            return lookup.host;
        }
    }

    /**
     * Opens the data connection of one transfer, in active or passive mode.
     */
    interface DataConnector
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

    /**
     * A {@link DataConnector} implementation for FTP connections in PASSIVE mode. When a passive connection is
     * issued, the client connects to the address given by the server.
     */
    static class PassiveConnector implements DataConnector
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

        public PassiveConnector(FtpsClient client, FtpsClient ftps, String hostname, String serverHost,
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

        public PassiveConnector(FtpsClient client, FtpsClient ftps, String hostname, String serverHost,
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
                // createPassiveConnector always passes false, so the command is sent before the
                // connect.
                if (!connectBeforeCommand)
                {
                    client.sendCommand(command);
                    sent = true;
                }

                Socket socket = createDataSocket();

                if (useSsl)
                {
                    // The data socket is secured as the TLS client, with the same context and
                    // cipher suites as the control channel.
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
}
