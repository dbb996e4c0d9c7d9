/*
 * Runs an NNTP session through an SSH tunnel. Connect opens an IpClientSsh from the stored SSH
 * parameters, wraps its streams as the base class's reader and writer, reads the greeting and logs
 * in. A static guard, shared by all instances, decides whether the greeting check and login run.
 * Connect and disconnect update either that guard or the shared Checks.count.
 */
package com.elrorio.inet.nntpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.nntp.Nntp;
import com.elrorio.inet.nntp.NntpException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NntpSsh extends Nntp {
    private SshParameters sshParameters;
    private IpClientSsh sshClient;

    public NntpSsh() {
    }

    public NntpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);
        this.sshParameters = sshParameters;
    }

    @Override
    public void connect() throws NntpException {
        boolean flag = guard;
        try {
            this.sshClient = new IpClientSsh(this.sshParameters, this.hostname, this.port, this.timeout);
            this.sshClient.connect();

            this.reader = new BufferedReader(new InputStreamReader(this.sshClient.getInputStream()));
            this.writer = new BufferedOutputStream(this.sshClient.getOutputStream());
            String reply = reader.readLine();
            debug(reply);
            // the greeting check, login and initial command only run while the guard flag is clear
            if (!flag) {
                int code = code(reply);
                // A reply code of 400 or more, for example 502, rejects the connection, while 200
                // lets it continue.
                if (code >= 400) {
                    throw new NntpException(message(reply));
                }
                if (this.username != null) {
                    authenticate(this.username, this.password);
                }
                try {
                    // A failing initial command is only printed and does not stop the connection
                    // from being reported.
                    issueCommand(initCommand);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            fireNntpConnected();
        } catch (Exception e) {
            // Any failure, including a rejected greeting, closes the tunnel and is rethrown with
            // its original cause.
            this.sshClient.disconnect();
            throw new NntpException(e.getMessage(), e);
        }
        // This is reached only after a successful connect. With Checks.count at 1 and guard false,
        // guard becomes true, so the next connect skips the greeting check and login.
        if (Checks.count != 0) {
            guard = !flag;
        }
    }

    @Override
    public void disconnect() {
        boolean flag = guard;
        synchronized (this) {
            try {
                this.sshClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.writer = null;
            this.reader = null;
            this.serverResponse.removeAllElements();

            fireNntpDisconnected();
        }
        // Each disconnect made while guard was set adds one to Checks.count, which connect tests
        // before flipping guard.
        if (flag) {
            Checks.count = Checks.count + 1;
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }

    public static boolean guard;

    private static final String initCommand = "".intern();
}
