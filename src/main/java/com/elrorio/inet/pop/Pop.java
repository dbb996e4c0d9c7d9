package com.elrorio.inet.pop;

import com.elrorio.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * The base of the POP3 clients.  It holds the server name, port number,
 * timeouts and account, the reader and writer of the session, issues
 * commands and logs in (USER/PASS or APOP).  Subclasses open the connection
 * (over SSL, or through an SSH tunnel) in {@link #connect()} and close it in
 * {@link #disconnect()}.
 */
public abstract class Pop {

    /**
     * the name of the server
     */
    protected String hostname;

    /**
     * the port number of the server
     */
    protected int port = 110;

    /**
     * the timeout in milliseconds of a tunnelled connection, 0 for none
     */
    protected int timeout;

    /**
     * the connect timeout in milliseconds, 0 for none
     */
    protected int connectTimeout;

    /**
     * the read timeout in milliseconds, 0 for none
     */
    protected int readTimeout;

    /**
     * reads the server's replies
     */
    protected InputStream in;

    /**
     * carries the commands to the server
     */
    protected PrintWriter out;

    /**
     * the login method: 1 for APOP, any other value for USER/PASS
     */
    protected int authMode;

    private String user;
    private String password;
    private Vector popListeners = new Vector();

    /**
     * Creates a Pop object with no server or account.
     */
    public Pop() {
    }

    /**
     * Creates a Pop object for the given server and account.
     *
     * @param hostname the name of the server
     * @param user     the account name
     * @param password the password
     */
    public Pop(String hostname, String user, String password) {
        this.hostname = hostname;
        this.user = user;
        this.password = password;
    }

    /**
     * Sets the port number of the server.
     *
     * @param port the port number
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Connects to the server and logs in.
     *
     * @throws PopException if the connection or the login fails
     */
    public abstract void connect() throws PopException;

    /**
     * Ends the session and disconnects from the server.
     *
     * @throws PopException if the session cannot be ended
     */
    public abstract void disconnect() throws PopException;

    /**
     * Sets the PROXY authentication credentials.  This class opens no
     * connection of its own; subclasses that connect through a PROXY override it.
     *
     * @param user     PROXY user
     * @param password PROXY password
     */
    public void setProxyAuthentication(String user, String password) {
    }

    /**
     * Sets the PROXY host and port number (see {@link #setProxyAuthentication}).
     *
     * @param host PROXY host
     * @param port PROXY port
     */
    public void setProxyHost(String host, int port) {
    }

    /**
     * Sets the PROXY server type (see {@link #setProxyAuthentication}).
     *
     * @param type the PROXY server type
     */
    public void setProxyType(String type) {
    }

    /**
     * Clears the PROXY settings (see {@link #setProxyAuthentication}).
     */
    public void clearProxySettings() {
    }

    /**
     * Reads one line, without its CR-LF, from the server.
     *
     * @param input the stream from the server
     * @return the line, or null at the end of the stream
     * @throws IOException if the line cannot be read
     */
    protected String readLine(InputStream input) throws IOException {
        LineReader reader = new LineReader(input);
        String line = reader.readLine();
        return line.isEmpty() && !reader.hasDelimiter() ? null : line;
    }

    /**
     * Receives each line of the session, for a trace.  This class keeps no
     * trace; a subclass may override it to keep one.
     *
     * @param line the line
     */
    protected void debug(String line) {
    }

    /**
     * Sends a command and reads the one-line reply.
     *
     * @param command the command
     * @return the reply
     * @throws IOException  if the exchange fails
     * @throws PopException if the reply is not positive (+OK)
     */
    protected String issueCommand(String command) throws IOException, PopException {
        out.print(command + "\r\n");
        out.flush();
        String reply = readLine(in);
        debug(reply);
        if (reply == null)
            throw new PopException("Connection closed by the server");
        if (!reply.startsWith("+"))
            throw new PopException(reply);
        return reply;
    }

    /**
     * Logs in with the USER and PASS commands.
     *
     * @param greeting the server's greeting
     * @throws IOException  if the exchange fails
     * @throws PopException if the server refuses the login
     */
    protected void loginPASS(String greeting) throws IOException, PopException {
        issueCommand("USER " + user);
        issueCommand("PASS " + password);
    }

    /**
     * Logs in with the APOP command, using the time stamp of the greeting.
     *
     * @param greeting the server's greeting
     * @throws IOException  if the exchange fails
     * @throws PopException if the greeting has no time stamp or the server
     *                      refuses the login
     */
    protected void loginAPOP(String greeting) throws IOException, PopException {
        int start = greeting == null ? -1 : greeting.indexOf('<');
        int end = start == -1 ? -1 : greeting.indexOf('>', start);
        if (end == -1)
            throw new PopException("The server greeting has no APOP time stamp");
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (greeting.substring(start, end + 1) + password).getBytes());
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            issueCommand("APOP " + user + " " + hex);
        } catch (NoSuchAlgorithmException e) {
            throw new PopException(e.getMessage(), e);
        }
    }

    /**
     * Adds a listener for the connected and disconnected events.
     *
     * @param listener the listener
     */
    public synchronized void addPopListener(PopListener listener) {
        popListeners.addElement(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public synchronized void removePopListener(PopListener listener) {
        popListeners.removeElement(listener);
    }

    /**
     * Tells the listeners that the client is connected.
     */
    protected void firePopConnected() {
        firePopEvent(true);
    }

    /**
     * Tells the listeners that the client is disconnected.
     */
    protected void firePopDisconnected() {
        firePopEvent(false);
    }

    private void firePopEvent(boolean connected) {
        PopEvent e = new PopEvent(this, hostname);
        Vector v;
        synchronized (this) {
            v = (Vector) popListeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((PopListener) v.elementAt(i)).connected(e);
            else
                ((PopListener) v.elementAt(i)).disconnected(e);
        }
    }
}
