package com.elrorio.inet.telnet;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A Telnet client connection (RFC 854). A reader thread turns the data from
 * the host into <CODE>TelnetDataReceivedEvent</CODE>s and its option requests
 * into option events for the listeners, which answer them. With no listener,
 * every option the host asks for or offers is refused.
 */
public class Telnet {

    private static final int DEFAULT_PORT = 23;
    private static final int DEFAULT_PROXY_PORT = 1080;

    // Telnet commands
    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;

    protected String hostname;
    protected int port;
    protected int timeout = 0;
    protected Socket socket = null;
    protected TelnetInputStream input = null;
    protected TelnetOutputStream output = null;
    protected Thread reader = null;
    private String characterSet = null;

    private final Vector telnetListeners = new Vector();
    private boolean connected = false;

    // Variables for proxy connection
    private String proxyHost = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = null;

    public Telnet(String hostname) {
        this(hostname, DEFAULT_PORT);
    }

    public Telnet(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Connect to the host and start reading.
     * @throws TelnetException If the connection fails
     */
    public void connect()
        throws TelnetException {
        IpClient client = new IpClient(hostname, port, timeout);
        if (proxyHost != null) {
            client.setProxyHost(proxyHost, proxyPort);
            client.setProxyAuthentication(proxyUser, proxyPassword);
            client.setProxyType(proxyType);
        }
        try {
            client.connect();
            socket = client.getSocket();
            input = new TelnetInputStream(this, socket.getInputStream());
            output = new TelnetOutputStream(socket.getOutputStream());
            synchronized (this) {
                connected = true;
            }
            reader = new Thread(new Telnet$TelnetReader(this, input));
            reader.start();
            fireTelnetConnected(hostname, port);
        }
        catch (IpClientException e) {
            throw new TelnetException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new TelnetException(e.getMessage(), e);
        }
    }

    /**
     * Close the connection; only the first call after connecting has an effect.
     */
    public void disconnect() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            // the connection is gone either way
        }
        fireTelnetDisconnected(hostname, port);
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * @return The character set the received bytes are decoded with, null for the default one
     */
    public String getCharacterSet() {
        return characterSet;
    }

    public synchronized void addTelnetListener(TelnetListener listener) {
        telnetListeners.addElement(listener);
    }

    /**
     * Send a Telnet command (IAC command).
     */
    public void sendCommand(int command)
        throws IOException {
        output.writeCommand(new byte[] {(byte) IAC, (byte) command});
    }

    /**
     * Send a Telnet command about an option (IAC command option).
     */
    public void sendCommand(int command, int option)
        throws IOException {
        output.writeCommand(new byte[] {(byte) IAC, (byte) command, (byte) option});
    }

    public void sendDoOption(TelnetOption option) {
        sendOption(DO, option);
    }

    public void sendDontOption(TelnetOption option) {
        sendOption(DONT, option);
    }

    public void sendWillOption(TelnetOption option) {
        sendOption(WILL, option);
    }

    public void sendWontOption(TelnetOption option) {
        sendOption(WONT, option);
    }

    private void sendOption(int command, TelnetOption option) {
        try {
            sendCommand(command, option.getOptionCode());
        }
        catch (IOException e) {
            // a broken connection ends the reader thread, which disconnects
        }
    }

    /**
     * Handle a command read after IAC: report the option negotiation of the
     * host, or refuse it when no listener is registered.
     */
    void commandRead(int command)
        throws IOException {
        if (command < SB || command > DONT) {
            return;
        }
        InputStream in = input.getStream();
        int code = in.read();
        if (code == -1) {
            return;
        }
        TelnetOption option = new TelnetOption(code);
        if (command == SB) {
            // skip the parameters up to IAC SE
            int previous = 0;
            for (int value = in.read(); value != -1; value = in.read()) {
                if (previous == IAC && value == SE) {
                    break;
                }
                previous = previous == IAC ? 0 : value;
            }
        }
        Vector listeners = getListeners();
        if (listeners.isEmpty()) {
            if (command == DO) {
                sendWontOption(option);
            }
            else if (command == WILL) {
                sendDontOption(option);
            }
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            TelnetListener listener = (TelnetListener) listeners.elementAt(i);
            switch (command) {
                case DO:
                    listener.doOption(new DoOptionEvent(this, option));
                    break;
                case DONT:
                    listener.dontOption(new DontOptionEvent(this, option));
                    break;
                case WILL:
                    listener.willOption(new WillOptionEvent(this, option));
                    break;
                case WONT:
                    listener.wontOption(new WontOptionEvent(this, option));
                    break;
                default:
                    listener.doSubOption(new DoSubOptionEvent(this, option));
            }
        }
    }

    private synchronized Vector getListeners() {
        return (Vector) telnetListeners.clone();
    }

    protected void fireTelnetConnected(String host, int port) {
        TelnetConnectedEvent event = new TelnetConnectedEvent(this);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).connected(event);
        }
    }

    protected void fireTelnetDisconnected(String host, int port) {
        TelnetDisconnectedEvent event = new TelnetDisconnectedEvent(this);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).disconnected(event);
        }
    }

    protected void fireDataReceived(String data) {
        TelnetDataReceivedEvent event = new TelnetDataReceivedEvent(this, data);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).dataReceived(event);
        }
    }

    /**
     * Define the parameters for the proxified connection
     * @param proxyUser The username
     * @param proxyPassword The password
     */
    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Define the proxy parameters
     * @param proxyHost The host name
     * @param proxyPort The host port
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Define the proxy connection type ("HTTP" or "SOCKS5")
     * @param proxyType The proxy connection type
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Clear the proxy settings
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(null);
    }
}
