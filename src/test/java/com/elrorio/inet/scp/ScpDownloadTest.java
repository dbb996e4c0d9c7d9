/*
 * Runs ReadFileOperation and ReadDirectoryOperation against an SSH server whose scp command serves
 * a temporary tree. It also checks ScpConnection's reading and writing of SCP control lines on
 * fixed byte streams. The tree, with known modification times, is built once before the server
 * starts, and ExecConnector opens a fresh exec channel per download. Two failure cases feed a
 * truncated stream and ask for a missing file, and both must throw IOException.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.DirectoryMessage;
import com.elrorio.inet.scp.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.messages.FatalErrorMessage;
import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.OkMessage;
import com.elrorio.inet.scp.messages.TimeMessage;
import com.elrorio.inet.scp.messages.WarningMessage;
import com.elrorio.util.net.ConnectionException;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SCP downloads from an Apache MINA SSHD <code>scp</code> command, and the
 * SCP control messages they rest on.
 */
class ScpDownloadTest {

    /**
     * 1500000000000 ms, which an SCP T line carries as 1500000000 seconds.
     */
    private static final long MTIME = 1500000000000L;

    /**
     * Static, so the tree and the server are shared by every test in the class.
     */
    @TempDir
    static Path remote;
    private static MinaPeer peer;

    private static final OperationListener LISTENER = new OperationListener() {
        public void onTransferStarted(File file) {
        }

        public void onTransferProgress(File file, long transferred, long total) {
        }

        public void onTransferCompleted(File file, long length) {
        }

        public void onDirectoryCreated(File file) {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        write(remote.resolve("a.txt"), "hello world");
        Files.createDirectories(remote.resolve("d/sub"));
        write(remote.resolve("d/one.txt"), "one");
        write(remote.resolve("d/sub/two.txt"), "second file");
        write(remote.resolve("d/sub/empty.txt"), "");
        // Set after the files inside d/sub are written, because creating entries updates a
        // directory's time and would overwrite this value.
        Files.setLastModifiedTime(remote.resolve("d/sub"), FileTime.fromMillis(MTIME));
        // The scp command factory is installed before the server starts, so exec channels can run
        // scp.
        peer = new MinaPeer(remote, server -> server.setCommandFactory(new ScpCommandFactory()));
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(file, FileTime.fromMillis(MTIME));
    }

    @AfterAll
    static void stop() throws Exception {
        peer.close();
    }

    /**
     * The caller's connector: runs <code>scp</code> on an exec channel, with a
     * command line of its own built from the <code>CommandLine</code>.
     */
    private static class ExecConnector implements ClientConnector {
        /**
         * Kept so that dispose() can close the channel opened by the last connect().
         */
        ChannelExec channel;

        public ScpConnection connect(CommandLine commandLine) throws ConnectionException {
            StringBuilder command = new StringBuilder("scp");
            // Each option becomes a dash flag, so options X and Y with path /a give the line scp
            // -X -Y /a.
            for (CommandOption option : commandLine.options) {
                command.append(" -").append(option.value);
            }
            command.append(' ').append(commandLine.path);
            try {
                channel = peer.session.createExecChannel(command.toString());
                channel.open().verify(10000);
                // The inverted out is what the remote scp writes, read here as input; the inverted
                // in carries replies to its standard input.
                return new ScpConnection(channel.getInvertedOut(), channel.getInvertedIn());
            } catch (IOException e) {
                throw new ConnectionException(e);
            }
        }

        public void dispose() {
            channel.close(true);
        }
    }

    @Test
    void downloadsOneFileWithItsTime() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecConnector connector = new ExecConnector();
        ReadFileOperation op = new ReadFileOperation("/a.txt", out, true, LISTENER, 4);
        op.execute(connector);
        connector.dispose();
        assertEquals("hello world", out.toString("UTF-8"));
        // The reported source time is the remote file's time, which start() set to MTIME.
        assertEquals(Long.valueOf(MTIME), op.getSourceModificationDate());
    }

    @Test
    void downloadsDirectoryTreeWithTimes(@TempDir Path local) throws Exception {
        ExecConnector connector = new ExecConnector();
        // The directory is recreated under local with its own name, so /d lands at local/d.
        new ReadDirectoryOperation("/d", local.toFile(), true, LISTENER, 4).execute(connector);
        connector.dispose();
        assertEquals("one", Files.readString(local.resolve("d/one.txt")));
        assertEquals("second file", Files.readString(local.resolve("d/sub/two.txt")));
        // A zero-length file must still be created.
        assertEquals(0, Files.size(local.resolve("d/sub/empty.txt")));
        assertEquals(MTIME, Files.getLastModifiedTime(local.resolve("d/sub/two.txt")).toMillis());
        // Directory times are checked too, which is why start() set the time of d/sub last.
        assertEquals(MTIME, Files.getLastModifiedTime(local.resolve("d/sub")).toMillis());
    }

    @Test
    void readsAndWritesControlMessages() throws Exception {
        // Wire bytes: a T line, a C header for a 5-byte file whose name holds a space, that file's
        // data, a zero OK byte, a D header and an E line. Then come a warning (byte 1) and a fatal
        // error (byte 2), each ending at a newline.
        byte[] wire = ("T1500000000 0 1400000000 0\nC0644 5 a b.txt\nhello\0D0755 0 dir\nE\n"
                + "\1no access\n\2failed\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ScpConnection connection = new ScpConnection(new ByteArrayInputStream(wire), sent);

        TimeMessage time = (TimeMessage) connection.read();
        // The T line's 1500000000 seconds are read as 1500000000000 ms.
        assertEquals(MTIME, time.modificationDate);
        FileMessage file = (FileMessage) connection.read();
        assertEquals(5, file.length);
        // The name is everything after the second space, so the embedded space survives.
        assertEquals("a b.txt", file.name);
        byte[] data = new byte[5];
        // The file's bytes are read straight from the connection's stream, not through read().
        assertEquals(5, connection.getInputStream().read(data));
        assertEquals("hello", new String(data, StandardCharsets.US_ASCII));
        Message ok = connection.read();
        assertInstanceOf(OkMessage.class, ok);
        connection.assertNoErrors(ok);
        assertEquals("dir", ((DirectoryMessage) connection.read()).name);
        assertInstanceOf(EndDirectoryMessage.class, connection.read());
        Message warning = connection.read();
        assertInstanceOf(WarningMessage.class, warning);
        assertThrows(IOException.class, () -> connection.assertNoErrors(warning));
        Message fatal = connection.read();
        assertInstanceOf(FatalErrorMessage.class, fatal);
        assertThrows(IOException.class, () -> connection.assertNoErrors(fatal));
        // The stream is exhausted now, so another read throws rather than returning anything.
        assertThrows(IOException.class, connection::read);

        connection.write(new OkMessage());
        connection.write(new FatalErrorMessage("bad\nthing"));
        // OK writes a single zero byte. The fatal message becomes byte 2, then its text with the
        // newline turned into a space, then a closing newline, so the reply stays on one line.
        assertEquals("\0\2bad thing\n", sent.toString("UTF-8"));
    }

    @Test
    void streamEndingInsideFileFailsDownload() {
        // The header announces 10 bytes but only 5 follow, so the stream ends inside the file.
        byte[] wire = "C0644 10 a.txt\nhello".getBytes(StandardCharsets.UTF_8);
        ScpConnection connection = new ScpConnection(new ByteArrayInputStream(wire), new ByteArrayOutputStream());
        long[] completed = { -1 };
        OperationListener listener = new OperationListener() {
            public void onTransferStarted(File file) {
            }

            public void onTransferProgress(File file, long transferred, long total) {
            }

            public void onTransferCompleted(File file, long length) {
                completed[0] = length;
            }

            public void onDirectoryCreated(File file) {
            }
        };
        ReadFileOperation op = new ReadFileOperation("/a.txt", new ByteArrayOutputStream(), false, listener, 16);
        assertThrows(IOException.class, () -> op.execute(connection));
        // Still -1, so completion is never reported for a partial file.
        assertEquals(-1, completed[0]);
    }

    @Test
    void peerErrorFailsDownload() throws Exception {
        ExecConnector connector = new ExecConnector();
        ReadFileOperation op = new ReadFileOperation("/missing.txt", new ByteArrayOutputStream(), false, LISTENER, 16);
        IOException e = assertThrows(IOException.class, () -> op.execute(connector));
        connector.dispose();
        // The error text passed on from the remote scp names the missing file.
        assertTrue(e.getMessage().contains("missing.txt"), e.getMessage());
    }
}
