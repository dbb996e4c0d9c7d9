package com.elrorio.inet.nntp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The base of the NNTP clients.  It holds the server name, port number,
 * timeout and account, the reader and writer of the session, issues commands
 * and authenticates (AUTHINFO).  Subclasses open the connection (through an
 * SSH tunnel) in {@link #connect()} and close it in {@link #disconnect()}.
 */
public abstract class Nntp {

    /**
     * the name of the server
     */
    protected String hostname;

    /**
     * the port number of the server
     */
    protected int port = 119;

    /**
     * the timeout in milliseconds of a tunnelled connection, 0 for none
     */
    protected int timeout;

    /**
     * reads the server's replies
     */
    protected BufferedReader reader;

    /**
     * carries the commands to the server
     */
    protected OutputStream writer;

    /**
     * the account name, null to connect without AUTHINFO
     */
    protected String username;

    /**
     * the password of the account
     */
    protected String password;

    /**
     * the reply to the last command
     */
    protected Vector serverResponse = new Vector();

    private Vector nntpListeners = new Vector();

    /**
     * Creates an Nntp object with no server name.
     */
    public Nntp() {
    }

    /**
     * Creates an Nntp object for the given server.
     *
     * @param hostname the name of the server
     */
    public Nntp(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Connects to the server.
     *
     * @throws NntpException if the connection fails
     */
    public abstract void connect() throws NntpException;

    /**
     * Disconnects from the server.
     *
     * @throws NntpException if the session cannot be ended
     */
    public abstract void disconnect() throws NntpException;

    /**
     * Receives each line of the session, for a trace.  This class keeps no
     * trace; a subclass may override it to keep one.
     *
     * @param line the line
     */
    protected void debug(String line) {
    }

    /**
     * Gets the three-digit code of a reply.
     *
     * @param reply the reply line
     * @return the code, or 500 if the reply has none
     */
    protected int code(String reply) {
        try {
            return Integer.parseInt(reply.substring(0, 3));
        } catch (RuntimeException e) {
            return 500;
        }
    }

    /**
     * Gets the text of a reply, after its code.
     *
     * @param reply the reply line
     * @return the text
     */
    protected String message(String reply) {
        return reply == null || reply.length() < 4 ? reply : reply.substring(4);
    }

    /**
     * Sends a command and reads the one-line reply.
     *
     * @param command the command
     * @return the reply
     * @throws IOException   if the exchange fails
     * @throws NntpException if the reply code is 400 or more
     */
    protected String issueCommand(String command) throws IOException, NntpException {
        debug(command);
        writer.write((command + "\r\n").getBytes());
        writer.flush();
        String reply = reader.readLine();
        debug(reply);
        serverResponse.removeAllElements();
        serverResponse.addElement(reply);
        if (code(reply) >= 400)
            throw new NntpException(reply);
        return reply;
    }

    /**
     * Authenticates with AUTHINFO USER and, if the server asks for it, AUTHINFO PASS.
     *
     * @param user the account name
     * @param pass the password
     * @throws IOException   if the exchange fails
     * @throws NntpException if the server refuses the account
     */
    protected void authenticate(String user, String pass) throws IOException, NntpException {
        if (code(issueCommand("AUTHINFO USER " + user)) == 381)
            issueCommand("AUTHINFO PASS " + pass);
    }

    /**
     * Adds a listener for the connected and disconnected events.
     *
     * @param listener the listener
     */
    public synchronized void addNntpListener(NntpListener listener) {
        nntpListeners.addElement(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public synchronized void removeNntpListener(NntpListener listener) {
        nntpListeners.removeElement(listener);
    }

    /**
     * Tells the listeners that the client is connected.
     */
    protected void fireNntpConnected() {
        fireNntpEvent(true);
    }

    /**
     * Tells the listeners that the client is disconnected.
     */
    protected void fireNntpDisconnected() {
        fireNntpEvent(false);
    }

    private void fireNntpEvent(boolean connected) {
        NntpEvent e = new NntpEvent(this, hostname);
        Vector v;
        synchronized (this) {
            v = (Vector) nntpListeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((NntpListener) v.elementAt(i)).connected(e);
            else
                ((NntpListener) v.elementAt(i)).disconnected(e);
        }
    }
}
