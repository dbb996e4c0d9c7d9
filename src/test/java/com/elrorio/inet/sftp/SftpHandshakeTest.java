/*
 * Checks that the SFTP v3 and v4 clients each send an INIT that an in-process Apache MINA SSHD
 * server records with the matching protocol version. A listener on the server's subsystem factory
 * pushes every version it settles on onto a queue. For each client type, the test opens a fresh
 * "sftp" subsystem channel, wraps it as a Connection, builds the client on it, and then waits on
 * the queue for the expected number. Only the server's record is checked, since the client's
 * failure on the reply is caught.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.scp.MinaPeer;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.SftpClient4;
import com.elrorio.inet.util.connection.Connection;
import org.apache.sshd.client.channel.ChannelSubsystem;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The SFTP v3 and v4 clients open the protocol with an Apache MINA SSHD
 * "sftp" subsystem. The INIT request reaches the server, which settles on
 * the client's version; the client then stops reading the reply
 * (SftpPacket.java:64 looks up a blank method name).
 */
class SftpHandshakeTest {

    @Test
    void serverAcceptsVersionOfClient3And4(@TempDir Path root) throws Exception {
        // The server's session thread fills this queue and the test thread drains it, so a
        // blocking queue with a timed poll carries each version across threads.
        BlockingQueue<Integer> versions = new LinkedBlockingQueue<>();
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            // Called once per handshake, after the server has settled on the version, so each
            // client adds exactly one entry.
            public void initialized(ServerSession session, int version) {
                versions.add(version);
            }
        });
        // The configurer installs the SFTP factory as the server's only subsystem, so the "sftp"
        // channel opened below reaches the listener.
        try (MinaPeer peer = new MinaPeer(root, server -> server.setSubsystemFactories(Collections.singletonList(sftp)))) {
            // The clients run one after the other, each on its own channel, so the queue order
            // matches the loop order.
            for (Class<?> type : new Class<?>[] {SftpClient3.class, SftpClient4.class}) {
                Connection connection = open(peer);
                try {
                    // The class argument selects the client; close is reached only if creation
                    // returns normally.
                    SftpClient.create(type, connection, new SftpConfiguration()).close();
                } catch (SftpException stopped) {
                    // stops at the reply: see the class comment
                }
                // poll returns null after 10 seconds, so a missing INIT shows up as a mismatch
                // against null rather than a hang.
                assertEquals(Integer.valueOf(type == SftpClient3.class ? 3 : 4), versions.poll(10, TimeUnit.SECONDS));
                connection.close();
            }
        }
    }

    private static Connection open(MinaPeer peer) throws IOException {
        ChannelSubsystem channel = peer.session.createSubsystemChannel("sftp");
        // Blocks for up to 10000 ms until the server confirms the channel, and throws if it does
        // not.
        channel.open().verify(10000);
        return new Connection() {
            public InputStream getInputStream() {
                // The inverted streams face the client: "out" yields what the server sends, and
                // "in" carries what the client writes.
                return channel.getInvertedOut();
            }

            public OutputStream getOutputStream() {
                return channel.getInvertedIn();
            }

            public boolean isClosed() {
                return channel.isClosed();
            }

            public void close() {
                // false asks MINA for a graceful close rather than an immediate one.
                channel.close(false);
            }
        };
    }
}
