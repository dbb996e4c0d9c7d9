/*
 * ImapSsh reuses the IMAP session logic it inherits from Imap but carries the traffic over an
 * IpClientSsh channel built from the stored SshParameters, host, port and timeout. connect opens
 * the channel and wraps its streams in buffers for the inherited readLine and issueCommand. It
 * then announces the connection, logs the greeting, logs in and issues one setup command before
 * recording the current mailbox. disconnect sends two closing commands and closes the channel,
 * then clears the streams and announces the disconnection even on failure. Set the SshParameters
 * before calling connect.
 */
package com.elrorio.inet.imapssh;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

public class ImapSsh extends Imap {

    /**
     * The four-argument constructor or setSshParameters supplies this; the two shorter
     * constructors leave it null, and each connect passes it as is to IpClientSsh.
     */
    private SshParameters sshParameters;
    /**
     * Each connect call creates a new channel here; disconnect or a failed connect closes it.
     */
    private IpClientSsh ipClientSsh;


    public ImapSsh() {
        super();
    }

    public ImapSsh(String hostname, String user, String password) {
        super(hostname, user, password);
    }

    public ImapSsh(SshParameters sshParameters, String hostname, String user, String password) {
        super(hostname, user, password);
        this.sshParameters = sshParameters;
    }

    @Override
    public void connect() throws ImapException {
        try {
            ipClientSsh = new IpClientSsh(sshParameters,hostname,port,timeout);
            ipClientSsh.connect();
            input = new BufferedInputStream(ipClientSsh.getInputStream());
            output = new BufferedOutputStream(ipClientSsh.getOutputStream());
            fireImapConnected(hostname);
            // The server's first line is read and only logged, so login begins after it.
            debug(readLine(input));
            // auth mode 1 selects CRAM-MD5 login
            if (this.authMode == 1) {
                loginCRAMMD5();
            } else {
                loginPASS();
            }
            // This command is sent only after login; currentMailbox changes only if it returns
            // without throwing.
            issueCommand(lookupStrings[1]);
            currentMailbox = lookupStrings[0];
        } catch (Exception e) {
            // Any failure, from channel setup through login, closes the channel and is rethrown as
            // an ImapException with the original as its cause.
            ipClientSsh.disconnect();
            throw new ImapException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws ImapException {
        try {
            // Code that also locks this object cannot interleave with the two closing commands and
            // the channel close.
            synchronized (this) {
                try {
                    issueCommand(lookupStrings[2]);
                    issueCommand(lookupStrings[4]);
                } finally {
                    // The channel is closed even when a closing command throws.
                    ipClientSsh.disconnect();
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException, as when ipClientSsh was never created, is reported with the
            // fixed lookupStrings[3] message instead of its own.
            throw new ImapException(lookupStrings[3]);
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        } finally {
            // The streams are dropped and listeners are notified whether or not closing succeeded.
            output = null;
            input = null;
            fireImapDisconnected(hostname);
        }
    }

    /**
     * Get the currently used {@link SshParameters}.
     *
     * @return the {@link SshParameters}
     */
    public SshParameters getSshParameters() {
        return sshParameters;
    }

    /**
     * Set the {@link SshParameters} to use.
     *
     * @param sshParameters the {@link SshParameters} to set
     */
    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }


    /**
     * Entries are used by position: 0 becomes currentMailbox, 1 is the post-login command, 2 and 4
     * are the closing commands, and 3 is the null-reference error message.
     */
    private static final String[] lookupStrings;
    public static int counter;
    static {
        // Each of the five entries is built the same way: every char is XORed with a key that
        // cycles through five values by index modulo 5, and the result is interned.
        String[] s = new String[5];
        char ac[] = "".toCharArray();
        for (int i = 0, j = ac.length; i < j; i++)
            ac[i] ^= (char) (
                    i % 5 != 0 ?
                    i % 5 != 1 ?
                    i % 5 != 2 ?
                    i % 5 != 3 ? 111 : 87 : 84 : 34 : 124);
        s[0] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int l = 0, i1 = ac.length; l < i1; l++)
            ac[l] ^= (char) (
                    l % 5 != 0 ?
                    l % 5 != 1 ?
                    l % 5 != 2 ?
                    l % 5 != 3 ? 111 : 87 : 84 : 34 : 124);
        s[1] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int k1 = 0, l1 = ac.length; k1 < l1; k1++)
            ac[k1] ^= (char) (
                    k1 % 5 != 0 ?
                    k1 % 5 != 1 ?
                    k1 % 5 != 2 ?
                    k1 % 5 != 3 ? 111 : 87 : 84 : 34 : 124);
        s[2] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int i2 = 0, j2 = ac.length; i2 < j2; i2++)
            ac[i2] ^= (char) (
                    i2 % 5 != 0 ?
                    i2 % 5 != 1 ?
                    i2 % 5 != 2 ?
                    i2 % 5 != 3 ? 111 : 87 : 84 : 34 : 124);
        s[3] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int k2 = 0, l2 = ac.length; k2 < l2; k2++) {
            ac[k2] ^= (char) (
                    k2 % 5 != 0 ?
                    k2 % 5 != 1 ?
                    k2 % 5 != 2 ?
                    k2 % 5 != 3 ? 111 : 87 : 84 : 34 : 124);
        }
        s[4] = (new String(ac)).intern();
        lookupStrings = s;
    }
}
