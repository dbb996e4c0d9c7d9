/*
 * Client transport that connects to the configured server: connect opens the socket, starts both
 * streams with null algorithms, exchanges version lines and runs the first key exchange, after
 * which requestService can ask for a service. A host key is accepted only if the parameters'
 * verifier approves it, and close drops the socket.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.NullCompression;
import com.elrorio.inet.ssh.transport.mac.NullMac;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.PublicKey;

import javax.crypto.NullCipher;

/**
 * Client side of the SSH transport layer, connected to the server that
 * <code>SshParameters</code> names.
 */
public class TransportClient extends Transport {

    /**
     * Sent as the client's identification line and kept as clientVersion.
     */
    private static final String CLIENT_VERSION = "SSH-2.0-JavaClient_1.0";

    private final SshParameters parameters;

    private Socket socket;

    public TransportClient(SshParameters parameters) {
        super(new AlgorithmFactory());
        Checks.notNull(parameters);
        this.parameters = parameters;
    }

    /**
     * Opens the connection, exchanges versions and runs the first key exchange.
     */
    public void connect() throws IOException {
        socket = parameters.getConnectionParameters().createSocket();
        try {
            // Both streams start with null algorithms; exchangeKeys replaces each one once keys
            // exist.
            writer = new MessageWriter(socket.getOutputStream(), new NullCompression(), new NullCipher(), new NullMac());
            // Buffered because readLine pulls one byte at a time during the version exchange.
            reader = new MessageReader(new BufferedInputStream(socket.getInputStream()),
                    new NullCompression(), new NullCipher(), new NullMac());

            clientVersion = CLIENT_VERSION;
            writer.writeLine(clientVersion);
            // the server may send other lines before its version
            do {
                serverVersion = reader.readLine();
            } while (!serverVersion.startsWith("SSH-"));
            // Only 2.0 and 1.99 identifications are accepted; for example "SSH-1.5-x" ends connect
            // with an error.
            if (!serverVersion.startsWith("SSH-2.0-") && !serverVersion.startsWith("SSH-1.99-")) {
                throw new TransportException("Unsupported protocol version: " + serverVersion);
            }

            exchangeKeys();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Asks the server for a service, such as <code>ssh-userauth</code>.
     */
    public void requestService(String serviceName) throws IOException {
        // Registered before sending so the reply parses as SshMsgServiceAccept; any other reply
        // not handled by the transport layer makes expectMessage throw.
        registerMessage(SshMsgServiceAccept.TYPE, SshMsgServiceAccept.class);
        sendMessage(new SshMsgServiceRequest(serviceName));
        expectMessage(SshMsgServiceAccept.class);
    }

    public void checkHostKey(String keyAlgorithm, PublicKey key) throws TransportException {
        // The verifier receives the configured host name and port along with the key; a false
        // answer aborts with a TransportException.
        if (!parameters.getHostKeyVerifier().verify(parameters.getSshHostname(), parameters.getSshPort(), keyAlgorithm, key)) {
            throw new TransportException("Host key of " + parameters.getSshHostname() + " not trusted");
        }
    }

    /**
     * Closes the connection.
     */
    public void close() {
        IoUtils.closeQuietly(socket);
    }

}
