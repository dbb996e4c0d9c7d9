package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.requests.AbstractAuthenticationRequest;
import com.elrorio.inet.ssh.authentication.requests.PasswordRequest;
import com.elrorio.inet.ssh.authentication.requests.PublicKeyRequest;
import com.elrorio.inet.ssh.connection.DirectTcpipChannel;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The <CODE>IpClientSsh</CODE> class connects to a host and port through an
 * SSH server: it opens the SSH connection that <CODE>SshParameters</CODE>
 * describes, authenticates the user and opens a <CODE>direct-tcpip</CODE>
 * channel whose streams carry the data.
 */
public class IpClientSsh {

    private static final String USERAUTH_SERVICE = "ssh-userauth";
    private static final String CONNECTION_SERVICE = "ssh-connection";

    private final SshParameters sshParameters;
    private final String host;
    private final int port;
    private final long timeout;

    private TransportClient transport;
    private DirectTcpipChannel channel;

    /**
     * @param sshParameters
     *            the SSH server and user.
     * @param host
     *            the host to reach, as the SSH server sees it.
     * @param port
     *            the port to reach.
     * @param timeout
     *            the longest time to wait for the channel to open, in
     *            milliseconds; 0 waits without end.
     */
    public IpClientSsh(SshParameters sshParameters, String host, int port, long timeout) {
        this.sshParameters = sshParameters;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public void connect() throws IOException, AuthenticationException {
        // Checked before anything is opened, so a missing configuration leaves no connection
        // behind.
        Checks.checkState(sshParameters != null, "No SSH parameters set");
        transport = new TransportClient(sshParameters);
        try {
            transport.connect();
            // The user authentication service must be granted before any authentication request is
            // sent.
            transport.requestService(USERAUTH_SERVICE);
            authenticate();
            // The channel is opened only after authentication succeeded; it runs over the
            // transport opened above.
            channel = new DirectTcpipChannel(transport);
            channel.open(host, port, timeout);
        } catch (IOException e) {
            // Closes whatever was opened so far, then rethrows the original error; disconnect
            // skips a channel that was never created.
            disconnect();
            throw e;
        } catch (AuthenticationException e) {
            disconnect();
            throw e;
        }
    }

    // Tries the user's key pair, then the password.
    private void authenticate() throws AuthenticationException {
        User user = sshParameters.getUser();
        Vector requests = new Vector();
        // Order matters: the key pair is tried first, and the password only if the key is refused.
        if (user.getKeyPair() != null) {
            requests.addElement(new PublicKeyRequest());
        }
        if (user.getPassword() != null) {
            requests.addElement(new PasswordRequest());
        }

        Throwable error = null;
        for (int i = 0; i < requests.size(); i++) {
            AbstractAuthenticationRequest request = (AbstractAuthenticationRequest) requests.elementAt(i);
            request.setUser(user);
            // Each request asks for the connection service, which the server starts once the user
            // is accepted.
            request.setServiceName(CONNECTION_SERVICE);
            request.setTransportSession(transport);
            request.run();
            if (request.isSuccessful()) {
                // The first accepted request ends the search; later requests are not sent.
                return;
            }
            // Only the last failure is kept, so the message reports why the final attempt failed.
            error = request.getError();
        }
        // With neither a key pair nor a password no request is tried, and the error part of the
        // message reads null.
        throw new AuthenticationException("Authentication of " + user.getName() + " failed: " + error);
    }

    public InputStream getInputStream() {
        // Valid only after connect succeeded; before that the channel is null.
        return channel.getInputStream();
    }

    public OutputStream getOutputStream() {
        return channel.getOutputStream();
    }

    /**
     * Closes the channel and the SSH connection.
     */
    public void disconnect() {
        if (channel != null) {
            // The channel is closed before the transport it runs over.
            channel.close();
        }
        if (transport != null) {
            transport.close();
        }
    }

}
