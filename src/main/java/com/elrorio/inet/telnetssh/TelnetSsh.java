/*
 * Runs a Telnet session over an SSH channel. connect builds an IpClientSsh from the stored
 * SshParameters and the inherited host, port and timeout. It wraps the client's streams in Telnet
 * input and output streams and starts a reader thread on the input before reporting the
 * connection. disconnect closes the client, drops both streams and reports the disconnection. A
 * failure while connecting is printed and rethrown as a TelnetException that carries the cause.
 */
package com.elrorio.inet.telnetssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.telnet.Telnet;
import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetInputStream;
import com.elrorio.inet.telnet.TelnetOutputStream;
import com.elrorio.util.Checks;

public class TelnetSsh
    extends Telnet {

    private SshParameters sshParameters;
    private IpClientSsh ipClient;

    public TelnetSsh(SshParameters sshParameters, String host) {
        super(host);
        this.sshParameters = sshParameters;
    }

    @Override
    public void connect()
        throws TelnetException {
        int count = connectionCount;
        try {
            // A new client is built on each connect, and disconnect acts on the latest one.
            ipClient = new IpClientSsh(sshParameters, hostname, port, timeout);
            ipClient.connect();
            input = new TelnetInputStream(this, ipClient.getInputStream());
            output = new TelnetOutputStream(ipClient.getOutputStream());
            // The reader is given the wrapped input, so the thread is started only after that
            // stream exists.
            reader = new Thread(new TelnetReader(this, input));
            reader.start();
            fireTelnetConnected(hostname, port);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TelnetException(e.getMessage(), e);
        }
        if (count != 0) {
            Checks.toggle++;
        }
    }

    @Override
    public void disconnect() {
        int count = connectionCount;
        try {
            ipClient.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The streams are cleared and the listeners notified even when closing the client throws,
        // because that exception is only printed.
        input = null;
        output = null;
        fireTelnetDisconnected(hostname, port);
        if (Checks.toggle != 0) {
            count++;
            connectionCount = count;
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }

    public static int connectionCount = 0;
}
