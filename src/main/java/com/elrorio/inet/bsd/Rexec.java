/*
 * Runs one command on a remote host over the BSD rexec protocol and exposes the session's streams
 * to the caller. connect opens the socket to the remote host, either directly or through a proxy,
 * and stores its input and output streams. execute then writes the null-terminated login fields
 * and command on that output stream, so it must follow connect. With an error stream enabled,
 * execute also accepts a second connection from the server that carries stderr. disconnect closes
 * every stream and socket, and registered listeners hear about connect and disconnect.
 */
package com.elrorio.inet.bsd;

import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.Checks;
import com.elrorio.util.LicenseChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Rexec implements Serializable {
    /**
     * Sockets, streams and listeners are transient, so serializing an instance keeps only its
     * host, login, command, port, timeout and proxy settings.
     */
    protected transient Vector bsdListeners;
    protected int port;
    protected int timeout;
    protected boolean hasErrorStream;
    protected transient InputStream input;
    protected transient OutputStream output;
    protected transient InputStream error;
    protected transient Socket rexecSocket;
    protected transient Socket errSocket;
    protected String remoteHost;
    private String username;
    private String password;
    private String command;
    /**
     * 1080 is the standard SOCKS port; clearProxySettings restores it together with
     * defaultProxyType.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String defaultProxyType;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyType;
    private static final String portErrorMessage;

    /**
     * Sets the defaults, including port 512, the standard rexec port. It throws a RuntimeException
     * carrying the checker's log when the license check fails. When BsdException.checkDisabled is
     * set, the check is skipped and hasErrorStream stays false whatever errorStream says.
     */
    public Rexec(boolean errorStream) {
        this.bsdListeners = new Vector();
        this.port = 512;
        this.hasErrorStream = false;
        this.remoteHost = "";
        this.username = "";
        this.password = "";
        this.command = "";
        this.proxyHost = null;
        this.proxyPort = DEFAULT_PROXY_PORT;
        this.proxyUsername = null;
        this.proxyPassword = null;
        this.proxyType = defaultProxyType;
        LicenseChecker c = new LicenseChecker();
        if (!BsdException.checkDisabled) {
            if (!c.checkLicense()) {
                throw new RuntimeException(c.getLog());
            }
            this.hasErrorStream = errorStream;
        }
    }

    public Rexec(String host, String user, String pass, String command, boolean errorStream) {
        this(errorStream);
        this.setRemoteHost(host);
        this.setUsername(user);
        this.setPassword(pass);
        this.setCommand(command);
    }

    // Sends the local port for the server's stderr connection and waits for it
    private InputStream openErrorStream() throws IOException {
        // Port 0 makes the system pick a free local port, which is then sent to the server.
        ServerSocket serverSocket = new ServerSocket(0);
        String localPort = Integer.toString(serverSocket.getLocalPort());
        // The port goes out as decimal ASCII digits, so port 40123 becomes the five bytes "40123"
        // followed by a zero byte.
        this.output.write(localPort.getBytes());
        this.output.write(0);
        this.output.flush();
        // Blocks until the server connects back; the listening socket is closed after this one
        // connection.
        this.errSocket = serverSocket.accept();
        serverSocket.close();
        return this.errSocket.getInputStream();
    }

    public InputStream getInputStream() {
        return this.input;
    }

    public OutputStream getOutputStream() {
        return this.output;
    }

    public InputStream getErrorStream() {
        return this.error;
    }

    /**
     * Needs output from connect, or it fails before writing anything. Without an error stream, the
     * leading zero byte stands for an empty port field. Any IOException is rethrown as a
     * BsdException carrying its text.
     */
    public void execute() throws BsdException {
        boolean checkDisabled = BsdException.checkDisabled;
        synchronized(this) {
            try {
                // An empty port field means no separate error stream
                if (!checkDisabled) {
                    if (this.hasErrorStream) {
                        this.error = this.openErrorStream();
                        if (checkDisabled) {
                            Checks.count++;
                            this.output.write(0);
                        }
                    } else {
                        this.output.write(0);
                    }
                } else {
                    this.output.write(0);
                }
                // Each field is a null-terminated string in the platform's default charset, sent
                // in the protocol's fixed order of username, password, command. The flush pushes
                // the whole request out at once.
                this.output.write(this.username.getBytes());
                this.output.write(0);
                this.output.write(this.password.getBytes());
                this.output.write(0);
                this.output.write(this.command.getBytes());
                this.output.write(0);
                this.output.flush();
            } catch (IOException e) {
                throw new BsdException(e.toString());
            }
        }
    }

    /**
     * The connected event fires only after input and output are set, so listeners can already use
     * the streams.
     */
    public void connect() throws BsdException {
        boolean checkDisabled = BsdException.checkDisabled;
        synchronized(this) {
            try {
                // The direct path is taken only while no proxy host is set; clearProxySettings
                // brings it back.
                if (!checkDisabled && this.proxyHost == null) {
                    this.rexecSocket = TimedSocket.getSocket(this.remoteHost, this.port, this.timeout);
                } else {
                    this.rexecSocket = TimedSocket.getSocket(this.remoteHost, this.port, this.timeout,
                            this.proxyHost, this.proxyPort, this.proxyUsername, this.proxyPassword, this.proxyType);
                }
                this.input = this.rexecSocket.getInputStream();
                this.output = this.rexecSocket.getOutputStream();
                this.fireBsdConnected(this.getRemoteHost());
            } catch (UnknownHostException e) {
                throw new BsdException(e.toString());
            } catch (IOException e) {
                throw new BsdException(e.toString());
            }
        }
    }

    /**
     * Closes the error stream and its socket first when they exist, then output, input and the
     * main socket. error is then cleared so that a later execute without stderr does not hand out
     * a closed stream. IOExceptions become a BsdException, and in that case listeners are not
     * told.
     */
    public void disconnect() throws BsdException {
        synchronized(this) {
            try {
                InputStream stream = this.error;
                if (!BsdException.checkDisabled) {
                    if (stream != null) {
                        this.error.close();
                        this.errSocket.close();
                    }

                    this.output.close();
                    stream = this.input;
                }

                stream.close();
                this.rexecSocket.close();
                this.error = null;
                this.fireBsdDisconnected(this.getRemoteHost());
            } catch (IOException e) {
                throw new BsdException(e.toString());
            }
        }
    }

    public synchronized void addBsdListener(BsdListener listener) {
        this.bsdListeners.addElement(listener);
    }

    public synchronized void removeBsdListener(BsdListener listener) {
        this.bsdListeners.removeElement(listener);
    }

    /**
     * Returns the live Vector rather than a copy. Changes made through it skip the locking done by
     * add and remove.
     */
    public synchronized Vector getBsdListeners() {
        return this.bsdListeners;
    }

    /**
     * The listener list is cloned under the lock, and the listeners are called outside it. A
     * listener can therefore add or remove listeners during the callback without disturbing this
     * loop, and slow listeners do not block other synchronized methods.
     */
    protected void fireBsdDisconnected(String remoteHost) {
        boolean checkDisabled = BsdException.checkDisabled;
        Vector listeners = new Vector();
        BsdDisconnectedEvent event = new BsdDisconnectedEvent(this, remoteHost);
        int index;
        synchronized(this) {
            listeners = (Vector) this.bsdListeners.clone();
            index = 0;
        }
        while (index < listeners.size()) {
            ((BsdListener) listeners.elementAt(index)).disconnected(event);
            index++;
            if (checkDisabled) {
                break;
            }
        }
    }

    protected void fireBsdConnected(String remoteHost) {
        boolean checkDisabled = BsdException.checkDisabled;
        Vector listeners = new Vector();
        BsdConnectedEvent event = new BsdConnectedEvent(this, remoteHost);
        int index;
        synchronized(this) {
            listeners = (Vector) this.bsdListeners.clone();
            index = 0;
        }
        while (index < listeners.size()) {
            ((BsdListener) listeners.elementAt(index)).connected(event);
            index++;
            if (checkDisabled) {
                break;
            }
        }
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return this.remoteHost;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * On the normal path, ports below 1 and above 65535 are rejected with portErrorMessage. For
     * example, 512 is stored, while 0 and 70000 throw.
     */
    public void setPort(int port) throws BsdException {
        int limit = 1;
        if (!BsdException.checkDisabled) {
            if (port < limit) {
                throw new BsdException(portErrorMessage);
            }
            limit = 65535;
        }
        if (port <= limit) {
            this.port = port;
            return;
        }
        throw new BsdException(portErrorMessage);
    }

    public int getPort() {
        return this.port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setCommand(String command) {
        // Holding the lock means a new command waits for any execute already sending, so a request
        // never mixes two commands.
        synchronized(this) {
            this.command = command;
        }
    }

    public String getCommand() {
        return this.command;
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Returns the proxy settings to the constructor defaults. connect then uses a direct socket
     * again, provided checkDisabled is not set.
     */
    public void clearProxySettings() {
        this.setProxyAuthentication(null, null);
        this.setProxyHost(null, DEFAULT_PROXY_PORT);
        this.setProxyType(defaultProxyType);
    }

    public boolean hasErrorStream() {
        return this.hasErrorStream;
    }

    static {
        // Builds portErrorMessage and defaultProxyType. Each character of a literal is XORed with
        // a key that cycles through five characters by index, and the result is interned.
        char[] chars = "".toCharArray();
        int length = chars.length;

        for(int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 'q';
                    break;
                case 1:
                    key = 'o';
                    break;
                case 2:
                    key = 'T';
                    break;
                case 3:
                    key = '[';
                    break;
                default:
                    key = '7';
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }

        // The second loop repeats the same five-key XOR on another literal to produce
        // defaultProxyType.
        portErrorMessage = (new String(chars)).intern();
        chars = "".toCharArray();
        length = chars.length;

        for(int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 'q';
                    break;
                case 1:
                    key = 'o';
                    break;
                case 2:
                    key = 'T';
                    break;
                case 3:
                    key = '[';
                    break;
                default:
                    key = '7';
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }

        defaultProxyType = (new String(chars)).intern();
    }
}
