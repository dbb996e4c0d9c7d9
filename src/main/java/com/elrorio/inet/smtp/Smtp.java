package com.elrorio.inet.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The base of the SMTP clients.  It holds the server name, port number and
 * timeouts, the reader and writer of the session, and reads the server's
 * replies.  Subclasses open the connection (over SSL, or through an SSH tunnel)
 * in {@link #connect()} and close it in {@link #disconnect()}.
 */
public abstract class Smtp {

    /**
     * the name of the server
     */
    protected String hostname;

    /**
     * the port number of the server
     */
    protected int port = 25;

    /**
     * the connect timeout in milliseconds, 0 for none
     */
    protected int connectTimeout;

    /**
     * the read timeout in milliseconds, 0 for none
     */
    protected int readTimeout;

    /**
     * the timeout in milliseconds of a tunnelled connection, 0 for none
     */
    protected int timeout;

    /**
     * reads the server's replies
     */
    protected BufferedReader smtpIn;

    /**
     * carries the commands to the server
     */
    protected OutputStream smtpOut;

    /**
     * the name the client greets the server with, null for the local host name
     */
    protected String heloAddress;

    /**
     * the socket of the session
     */
    protected Socket smtpConn;

    /**
     * Added to and removed from under this object's monitor; events are sent to a copy.
     */
    private Vector smtpListeners = new Vector();

    /**
     * Creates an Smtp object with no server name.
     */
    public Smtp() {
    }

    /**
     * Creates an Smtp object for the given server.
     *
     * @param hostname the name of the server
     */
    public Smtp(String hostname) {
        this.hostname = hostname;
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
     * Connects to the server and greets it.
     *
     * @throws SmtpException if the connection or the greeting fails
     */
    public abstract void connect() throws SmtpException;

    /**
     * Ends the session and disconnects from the server.
     *
     * @throws SmtpException if the session cannot be ended
     */
    public abstract void disconnect() throws SmtpException;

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
     * Reads a reply, with all its continuation lines, from the server.
     *
     * @return the reply
     * @throws IOException   if the reply cannot be read
     * @throws SmtpException if the server closed the connection or the reply
     *                       code is 400 or more
     */
    protected String readResponse() throws IOException, SmtpException {
        StringBuffer reply = new StringBuffer();
        String line;
        do {
            // Every line is kept with CRLF appended, so the returned reply ends with CRLF.
            line = smtpIn.readLine();
            if (line == null)
                throw new SmtpException("Connection closed by the server");
            reply.append(line).append("\r\n");
        } while (line.length() > 3 && line.charAt(3) == '-');
        int code;
        try {
            // The code comes from the last line only; "250 OK" gives 250, and a line shorter than
            // three characters is parsed whole.
            code = Integer.parseInt(line.substring(0, Math.min(3, line.length())));
        } catch (NumberFormatException e) {
            throw new SmtpException("Invalid reply: " + line, e);
        }
        // Codes from 400 up, the transient and permanent failures, throw with the whole reply,
        // trimmed.
        if (code >= 400)
            throw new SmtpException(reply.toString().trim());
        return reply.toString();
    }

    /**
     * Writes a command line to the server.
     *
     * @param out     the stream to the server
     * @param command the command, without its line end
     * @throws IOException if the command cannot be written
     */
    protected void writeCommand(OutputStream out, String command) throws IOException {
        // The bytes use the platform's default charset; the line end is always CRLF.
        out.write((command + "\r\n").getBytes());
        // Flushed so that the server has the command before the caller blocks reading the reply.
        out.flush();
    }

    /**
     * Sends a command and reads the reply.
     *
     * @param command the command
     * @return the reply
     * @throws IOException   if the exchange fails
     * @throws SmtpException if the server rejects the command
     */
    protected String issueCommand(String command) throws IOException, SmtpException {
        writeCommand(smtpOut, command);
        return readResponse();
    }

    /**
     * Adds a listener for the connected and disconnected events.
     *
     * @param listener the listener
     */
    public synchronized void addSmtpListener(SmtpListener listener) {
        smtpListeners.addElement(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public synchronized void removeSmtpListener(SmtpListener listener) {
        smtpListeners.removeElement(listener);
    }

    /**
     * Tells the listeners that the client is connected.
     *
     * @param host the name of the server
     */
    protected void fireSmtpConnected(String host) {
        fireSmtpEvent(new SmtpEvent(this, host), true);
    }

    /**
     * Tells the listeners that the client is disconnected.
     *
     * @param host the name of the server
     */
    protected void fireSmtpDisconnected(String host) {
        fireSmtpEvent(new SmtpEvent(this, host), false);
    }

    private void fireSmtpEvent(SmtpEvent e, boolean connected) {
        Vector v;
        synchronized (this) {
            // The copy is taken under the lock, and the listeners are called outside it, so a
            // listener may add or remove listeners during its callback without changing this loop.
            v = (Vector) smtpListeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((SmtpListener) v.elementAt(i)).connected(e);
            else
                ((SmtpListener) v.elementAt(i)).disconnected(e);
        }
    }
}
