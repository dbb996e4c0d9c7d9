package com.elrorio.inet.imap;

import com.elrorio.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base of the IMAP4 clients.  It holds the server name, port number,
 * timeouts and account, the reader and writer of the session, issues tagged
 * commands and logs in (LOGIN or AUTHENTICATE CRAM-MD5).  Subclasses open the
 * connection (over SSL, or through an SSH tunnel) in {@link #connect()} and
 * close it in {@link #disconnect()}.
 */
public abstract class Imap {

    /**
     * the name of the server
     */
    protected String hostname;

    /**
     * the port number of the server
     */
    protected int port = 143;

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
    protected InputStream input;

    /**
     * carries the commands to the server
     */
    protected OutputStream output;

    /**
     * the login method: 1 for CRAM-MD5, any other value for LOGIN
     */
    protected int authMode;

    /**
     * the mailbox the session works on
     */
    protected String currentMailbox;

    private String user;
    private String password;
    /**
     * Counts the tags of this object and is never reset, so tags run A1, A2, A3 and so on.
     */
    private int tagCount;
    /**
     * Guarded by this object's lock in the add and remove methods; fireImapEvent copies it under
     * the same lock.
     */
    private Vector imapListeners = new Vector();

    /**
     * Creates an Imap object with no server or account.
     */
    public Imap() {
    }

    /**
     * Creates an Imap object for the given server and account.
     *
     * @param hostname the name of the server
     * @param user     the account name
     * @param password the password
     */
    public Imap(String hostname, String user, String password) {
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
     * @throws ImapException if the connection or the login fails
     */
    public abstract void connect() throws ImapException;

    /**
     * Ends the session and disconnects from the server.
     *
     * @throws ImapException if the session cannot be ended
     */
    public abstract void disconnect() throws ImapException;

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
     * @param in the stream from the server
     * @return the line
     * @throws IOException if the line cannot be read
     */
    protected String readLine(InputStream in) throws IOException {
        return new LineReader(in).readLine();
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
     * Sends a tagged command and reads the replies up to its completion.
     *
     * @param command the command, without its tag
     * @return the tagged completion reply
     * @throws IOException   if the exchange fails
     * @throws ImapException if the server answers NO or BAD
     */
    protected String issueCommand(String command) throws IOException, ImapException {
        String tag = nextTag();
        // Untagged lines the server sends before the completion are read and skipped by
        // readCompletion.
        writeLine(tag + " " + command);
        return readCompletion(tag, null);
    }

    /**
     * Logs in with the LOGIN command.
     *
     * @throws IOException   if the exchange fails
     * @throws ImapException if the server refuses the login
     */
    protected void loginPASS() throws IOException, ImapException {
        // Both values are quoted, so spaces, quotes and backslashes in them are sent as one IMAP
        // string each.
        issueCommand("LOGIN " + quote(user) + " " + quote(password));
    }

    /**
     * Logs in with AUTHENTICATE CRAM-MD5: the answer to the server's challenge
     * is the user name and the HMAC-MD5 of the challenge keyed with the password.
     *
     * @throws IOException   if the exchange fails
     * @throws ImapException if the server refuses the login
     */
    protected void loginCRAMMD5() throws IOException, ImapException {
        String tag = nextTag();
        writeLine(tag + " AUTHENTICATE CRAM-MD5");
        // Returns the "+" continuation that carries the challenge; a tagged NO or BAD here throws
        // before any answer is sent.
        String line = readCompletion(tag, "+");
        try {
            // substring(1) drops the "+", and trim removes the space before the Base64 challenge.
            byte[] challenge = Base64.getDecoder().decode(line.substring(1).trim());
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(password.getBytes(), "HmacMD5"));
            byte[] digest = mac.doFinal(challenge);
            StringBuffer answer = new StringBuffer(user).append(' ');
            for (int i = 0; i < digest.length; i++)
                answer.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            writeLine(Base64.getEncoder().encodeToString(answer.toString().getBytes()));
        } catch (IOException e) {
            // Rethrown as is so the catch below does not wrap I/O errors; only decoding and HMAC
            // errors become an ImapException.
            throw e;
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        }
        // After the answer, the tagged reply tells whether the server accepted the login.
        readCompletion(tag, null);
    }

    private String nextTag() {
        // Pre-increment makes the first tag A1.
        return "A" + (++tagCount);
    }

    private void writeLine(String line) throws IOException {
        debug(line);
        // IMAP lines end in CR-LF; the flush puts the command on the wire before the caller blocks
        // reading the reply.
        output.write((line + "\r\n").getBytes());
        output.flush();
    }

    // reads up to the tagged completion, or up to a line that starts with prefix
    private String readCompletion(String tag, String prefix) throws IOException, ImapException {
        while (true) {
            String line = readLine(input);
            debug(line);
            // An empty line is treated like end of stream, which keeps the loop from waiting on a
            // closed connection.
            if (line == null || line.length() == 0)
                throw new ImapException("Connection closed by the server");
            // The prefix is checked before the tag, so a continuation ends the wait even though
            // the command is not complete yet.
            if (prefix != null && line.startsWith(prefix))
                return line;
            // The space after the tag keeps A1 from matching a reply tagged A10.
            if (line.startsWith(tag + " ")) {
                // The status word is compared without case; anything but OK, such as NO or BAD,
                // throws with the server's whole line as the message.
                if (!line.substring(tag.length() + 1).toUpperCase().startsWith("OK"))
                    throw new ImapException(line);
                return line;
            }
        }
    }

    private static String quote(String s) {
        // Example: a"b becomes "a\"b" and a\b becomes "a\\b".
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Adds a listener for the connected and disconnected events.
     *
     * @param listener the listener
     */
    public synchronized void addImapListener(ImapListener listener) {
        imapListeners.addElement(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public synchronized void removeImapListener(ImapListener listener) {
        imapListeners.removeElement(listener);
    }

    /**
     * Tells the listeners that the client is connected.
     *
     * @param host the name of the server
     */
    protected void fireImapConnected(String host) {
        fireImapEvent(new ImapEvent(this, host), true);
    }

    /**
     * Tells the listeners that the client is disconnected.
     *
     * @param host the name of the server
     */
    protected void fireImapDisconnected(String host) {
        fireImapEvent(new ImapEvent(this, host), false);
    }

    private void fireImapEvent(ImapEvent e, boolean connected) {
        Vector v;
        synchronized (this) {
            // A copy taken under the lock lets listeners add or remove listeners while being
            // called, and the lock is not held during the calls.
            v = (Vector) imapListeners.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            if (connected)
                ((ImapListener) v.elementAt(i)).connected(e);
            else
                ((ImapListener) v.elementAt(i)).disconnected(e);
        }
    }
}
