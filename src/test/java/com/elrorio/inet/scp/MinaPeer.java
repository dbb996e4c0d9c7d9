/*
 * Starts an SSH server on a free loopback port that serves the given directory as its file system
 * and accepts any password, then connects and authenticates a client session to it. The setup
 * consumer runs before the server starts, so a test can install what the server should run, such
 * as a command factory. close() tears down the session, the client and the server in that order.
 */
package com.elrorio.inet.scp;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.AcceptAllPasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Test peer: an Apache MINA SSHD server on 127.0.0.1 serving the directory
 * <code>root</code>, and a client session logged in to it.
 */
public class MinaPeer implements AutoCloseable {

    public final SshServer server;
    public final SshClient client;
    public final ClientSession session;

    public MinaPeer(Path root, Consumer<SshServer> setup) throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 picks a free port; getPort() after start() gives the real one the client connects
        // to.
        server.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("EC");
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator(AcceptAllPasswordAuthenticator.INSTANCE);
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        setup.accept(server);
        server.start();
        client = SshClient.setUpDefaultClient();
        // Accepting any server key means no known-hosts entry is needed for the host key generated
        // at startup.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        session = client.connect("test", "127.0.0.1", server.getPort()).verify(10000).getSession();
        session.addPasswordIdentity("test");
        // Each wait is bounded to 10000 ms. The password itself is never checked, but one must be
        // present for password authentication to run.
        session.auth().verify(10000);
    }

    @Override
    public void close() throws Exception {
        // true closes the session at once instead of waiting for pending traffic.
        session.close(true);
        client.stop();
        server.stop(true);
    }
}
