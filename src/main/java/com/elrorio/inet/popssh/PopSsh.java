/*
 * Runs a POP session through an SSH tunnel. Connect opens an IpClientSsh from the stored SSH
 * parameters and the inherited host, port and timeout, reads the greeting and logs in with APOP or
 * PASS. A static integer guard, shared by all instances, is raised by each successful disconnect
 * while Checks.count is nonzero.
 */
package com.elrorio.inet.popssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class PopSsh extends Pop {
    private SshParameters sshParameters;
    private IpClientSsh sshClient;

    public PopSsh() {
    }

    public PopSsh(String host, String username, String password) {
        super(host, username, password);
    }

    public PopSsh(SshParameters sshParameters, String host, String username, String password) {
        super(host, username, password);
        this.sshParameters = sshParameters;
    }

    @Override
    public void connect() throws PopException {
        int flag = guard;
        try {
            this.sshClient = new IpClientSsh(this.sshParameters, hostname, port, timeout);
            this.sshClient.connect();

            in = new BufferedInputStream(this.sshClient.getInputStream());
            out = new PrintWriter(new OutputStreamWriter(this.sshClient.getOutputStream()));

            String reply = readLine(in);
            debug(reply);
            // auth mode 1 selects APOP login
            if (flag == 0 && authMode == 1) {
                // Any nonzero guard forces PASS, even when authMode is 1.
                loginAPOP(reply);
            } else {
                loginPASS(reply);
            }
            firePopConnected();
        } catch (Exception e) {
            // Any failure closes the tunnel and is rethrown as a PopException carrying its cause.
            this.sshClient.disconnect();
            throw new PopException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws PopException {
        int flag = guard;
        try {
            synchronized (this) {
                try {
                    issueCommand(strings[0]);
                } finally {
                    // The tunnel is closed even when the command before it throws.
                    this.sshClient.disconnect();
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException, for example from a null tunnel when no connect has run, is
            // reported with the fixed message in strings[1].
            throw new PopException(strings[1]);
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            // Streams are dropped and listeners are told of the disconnect whether or not it
            // succeeded.
            out = null;
            in = null;
            firePopDisconnected();
        }
        // This is reached only when nothing was thrown; for example, guard 0 with Checks.count 1
        // becomes 1.
        if (Checks.count != 0) {
            guard = flag + 1;
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }

    public static int guard;

    private static final String[] strings = new String[2];

    static {
        strings[0] = "".intern();
        strings[1] = "".intern();
    }
}
