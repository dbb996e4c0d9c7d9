/*
 * Runs one in-process Apache FtpServer with two loopback listeners, one implicit TLS and one
 * plain, and drives Ftps, its streams, FtpsClient and Fxps against it. Setup makes a PKCS12 key
 * pair with the JDK keytool and builds a TLS context that trusts it. That context becomes the JVM
 * default for the whole class, and the old default is put back after all tests. A probe ftplet
 * shared by every test refuses PROT for bob and makes carol's STOR and RETR move data and then
 * reply 451. For every other STOR and RETR it records in secureTransfers whether the data
 * connection was secured, so tests clear that list before the transfers they check. All users
 * share one home directory, so each test uses its own remote names.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.ConnectEnterpriseParser;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ftps and FtpsClient against an in-process Apache FtpServer with an implicit TLS listener and
 * a plain one. Ftps uses the default TLS context, so the test makes one that trusts the server.
 */
class FtpsTest {
    @TempDir
    static Path dir;
    static FtpServer server;
    static SSLContext context;
    static SSLContext defaultContext;
    static File home;
    /**
     * Filled only after server.start(), because both listeners ask for port 0 and the OS picks the
     * real port.
     */
    static int implicitPort;
    static int plainPort;
    // whether the data connection of each transfer command was secured
    static final List<Boolean> secureTransfers = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        // The certificate's CN matches the address every client connects to, and its short
        // validity is enough for one run.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        // The merged output is drained before waitFor so keytool cannot block on a full pipe; exit
        // code 0 shows the keystore was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        // The self-signed certificate is its own trust anchor, so the same file serves as the
        // server key store and the client trust store.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trust.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        context = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        // Kept so stopServer can restore it, because changing the JVM default outlives this class.
        defaultContext = SSLContext.getDefault();
        SSLContext.setDefault(context);

        FtpServerFactory factory = new FtpServerFactory();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        ListenerFactory implicit = new ListenerFactory();
        implicit.setServerAddress("127.0.0.1");
        implicit.setPort(0);
        implicit.setSslConfiguration(ssl.createSslConfiguration());
        implicit.setImplicitSsl(true);
        // The listener is registered as "default" so its port can be looked up by that name after
        // start.
        factory.addListener("default", implicit.createListener());
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        plain.setPort(0);
        factory.addListener("plain", plain.createListener());
        // beforeCommand runs ahead of every command from every session, before the server handles
        // it itself.
        factory.getFtplets().put("probe", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
                    throws org.apache.ftpserver.ftplet.FtpException {
                String command = request.getCommand();
                if (command.equals("PROT") && session.getUser().getName().equals("bob")) {
                    // SKIP after writing the 536 keeps the server from also handling PROT, so
                    // bob's client sees only the refusal.
                    session.write(new DefaultFtpReply(536, "Protection level not supported"));
                    return FtpletResult.SKIP;
                }
                if ((command.equals("STOR") || command.equals("RETR")) && session.getUser().getName().equals("carol")) {
                    // carol's transfers move their data, then fail in the final reply
                    session.write(new DefaultFtpReply(150, "Opening data connection"));
                    try {
                        // Opens the data connection the client already set up, in passive or
                        // active mode.
                        DataConnection data = session.getDataConnection().openConnection();
                        if (command.equals("STOR")) {
                            // Uploaded bytes are thrown away, and a download sends the four bytes
                            // "part", which the stream test reads back before the failure.
                            data.transferFromClient(session, OutputStream.nullOutputStream());
                        } else {
                            data.transferToClient(session, new ByteArrayInputStream("part".getBytes()));
                        }
                    } catch (Exception e) {
                        throw new org.apache.ftpserver.ftplet.FtpException(e);
                    }
                    // The data connection is closed before the 451, so the client reaches end of
                    // data first and only then reads the failed final reply.
                    session.getDataConnection().closeDataConnection();
                    session.write(new DefaultFtpReply(451, "Local error in processing"));
                    return FtpletResult.SKIP;
                }
                if (command.equals("STOR") || command.equals("RETR")) {
                    // Sessions run on server threads while tests read the list, so appends are
                    // synchronized.
                    synchronized (secureTransfers) {
                        secureTransfers.add(session.getDataConnection().isSecure());
                    }
                }
                return FtpletResult.DEFAULT;
            }
        });

        // One home for all three users, so files written by one test stay visible to later tests.
        home = dir.resolve("home").toFile();
        home.mkdir();
        // alice works as usual; the probe refuses bob's PROT and fails carol's transfers
        for (String name : List.of("alice", "bob", "carol")) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword("wonder");
            user.setHomeDirectory(home.getPath());
            // WritePermission allows STOR and MKD; without it uploads and directory creation would
            // be refused.
            user.setAuthorities(List.of(new WritePermission()));
            factory.getUserManager().save(user);
        }

        server = factory.createServer();
        server.start();
        // Casting to DefaultFtpServer gives access to the listeners, whose ports are known only
        // once they are bound.
        implicitPort = ((DefaultFtpServer) server).getListener("default").getPort();
        plainPort = ((DefaultFtpServer) server).getListener("plain").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        SSLContext.setDefault(defaultContext);
    }

    /**
     * Returns an unconnected alice client on the implicit TLS port, so tests can change settings
     * before connect.
     */
    static Ftps ftps(String password) {
        Ftps ftps = new Ftps("127.0.0.1", "alice", password);
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
        ftps.setPort(implicitPort);
        return ftps;
    }

    static Ftps connected() throws FtpException {
        Ftps ftps = ftps("wonder");
        ftps.connect();
        return ftps;
    }

    static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Every multiple of 7 becomes LF, other multiples of 11 become CR, and the rest follow the
     * formula. For example, i=0 gives '\n', i=11 gives '\r', i=77 gives '\n' because the 7 test
     * comes first, and i=1 gives 31. Any line-ending conversion during transfer would therefore
     * change the bytes.
     */
    static byte[] sample(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i % 7 == 0 ? '\n' : i % 11 == 0 ? '\r' : i * 31 + (i >> 8));
        }
        return data;
    }

    @Test
    void connectsAndLogsInOverImplicitTls() throws Exception {
        Ftps ftps = connected();
        assertTrue(ftps.isConnected());
        assertEquals("/", ftps.getDir());
        ftps.disconnect();
        assertFalse(ftps.isConnected());
    }

    @Test
    void uploadsAndDownloadsBinaryOverProtectedDataChannel() throws Exception {
        byte[] data = sample(70000);
        File local = write(dir.resolve("up/data.bin").toFile(), data);
        Ftps ftps = connected();
        ftps.setBinary();
        // Cleared right before the transfers, so only this upload and download are recorded.
        secureTransfers.clear();
        // With a null remote name the file is stored under its local name, as the next assertion
        // reads home/data.bin.
        ftps.upload(null, local);
        assertArrayEquals(data, Files.readAllBytes(new File(home, "data.bin").toPath()));

        File down = dir.resolve("down").toFile();
        down.mkdir();
        ftps.setLocalDir(down);
        assertArrayEquals(data, Files.readAllBytes(ftps.download("data.bin").toPath()));
        // Both the STOR and the RETR ran over a secured data connection.
        assertEquals(List.of(true, true), secureTransfers);
        ftps.disconnect();
    }

    @Test
    void transfersInActiveMode() throws Exception {
        byte[] data = sample(5000);
        File local = write(dir.resolve("active/a.bin").toFile(), data);
        Ftps ftps = connected();
        // In active mode the server connects back to the client, and the data connections must
        // still be secured.
        ftps.setPassive(false);
        secureTransfers.clear();
        ftps.upload(null, local);
        ftps.setLocalDir(dir.resolve("active-down").toFile());
        ftps.getLocalDir().mkdir();
        assertArrayEquals(data, Files.readAllBytes(ftps.download("a.bin").toPath()));
        assertEquals(List.of(true, true), secureTransfers);
        ftps.disconnect();
    }

    @Test
    void transfersCompressed() throws Exception {
        byte[] data = sample(50000);
        File local = write(dir.resolve("zip/z.bin").toFile(), data);
        Ftps ftps = ftps("wonder");
        // Compression is switched on before connect, and the round trip must still return the
        // original bytes.
        ftps.setCompression(true);
        ftps.connect();
        ftps.upload(null, local);
        assertArrayEquals(data, Files.readAllBytes(new File(home, "z.bin").toPath()));
        ftps.setLocalDir(dir.resolve("zip-down").toFile());
        ftps.getLocalDir().mkdir();
        assertArrayEquals(data, Files.readAllBytes(ftps.download("z.bin").toPath()));
        ftps.disconnect();
    }

    @Test
    void makesEntersAndListsDirectory() throws Exception {
        Ftps ftps = connected();
        ftps.makeDir("docs");
        ftps.setDir("docs");
        assertEquals("/docs", ftps.getDir());
        ftps.upload(null, write(dir.resolve("list/note.txt").toFile(), "note".getBytes()));
        // The file entries are parsed with ConnectEnterpriseParser, and only their names are
        // compared.
        ftps.setFtpFileParser(new ConnectEnterpriseParser());
        List<String> names = new ArrayList<>();
        for (Enumeration e = ftps.getDirListing(); e.hasMoreElements(); ) {
            names.add(((FtpFile) e.nextElement()).getFilename());
        }
        assertEquals(List.of("note.txt"), names);
        ftps.disconnect();
    }

    @Test
    void issuesRawCommand() throws Exception {
        Ftps ftps = connected();
        // issueCommand returns the raw reply text, and 257 is the reply code for a created
        // directory.
        assertTrue(ftps.issueCommand("MKD raw").startsWith("257"));
        assertTrue(new File(home, "raw").isDirectory());
        ftps.disconnect();
    }

    @Test
    @Timeout(value = 15, unit = TimeUnit.SECONDS)
    void streamsWriteAndReadFile() throws Exception {
        Ftps ftps = connected();
        try (OutputStream out = new FtpsOutputStream(ftps, false, false, "stream.txt", 0, false)) {
            out.write("streamed".getBytes());
        }
        // Reading starts at offset 3 of "streamed", so the stream returns "eamed".
        try (InputStream in = new FtpsInputStream(ftps, false, false, "stream.txt", 3)) {
            assertEquals("eamed", new String(in.readAllBytes()));
        }
        // Opening and closing the streams leaves the working directory at the root.
        assertEquals("/", ftps.getDir());
        ftps.disconnect();
    }

    @Test
    void transfersDirectoryTreesInThreads() throws Exception {
        File tree = dir.resolve("tree").toFile();
        write(new File(tree, "x.txt"), "x".getBytes());
        write(new File(tree, "sub/y.txt"), "y".getBytes());
        write(new File(tree, "sub/z.txt"), "z".getBytes());
        Ftps ftps = new Ftps("127.0.0.1", "alice", "wonder");
        // PLAIN connection type must be paired with the plain listener's port.
        ftps.setConnectionType(Ftps.PLAIN);
        ftps.setPort(plainPort);
        ftps.connect();
        // The tree is recreated under its own name on the server, as the reads of tree/x.txt and
        // tree/sub/y.txt show.
        ftps.uploadDir(tree, ".part", false, 2);
        assertEquals("x", Files.readString(home.toPath().resolve("tree/x.txt")));
        assertEquals("y", Files.readString(home.toPath().resolve("tree/sub/y.txt")));
        assertEquals("z", Files.readString(home.toPath().resolve("tree/sub/z.txt")));

        // a flat directory: this parser reads the names but sets no directory flag
        ftps.setFtpFileParser(new ConnectEnterpriseParser());
        ftps.setLocalDir(dir.resolve("tree-down").toFile());
        ftps.getLocalDir().mkdir();
        // The remote tree/sub lands in the local directory as sub, keeping only the last path
        // element.
        ftps.downloadDir("tree/sub", false, 2);
        assertEquals("y", Files.readString(dir.resolve("tree-down/sub/y.txt")));
        assertEquals("z", Files.readString(dir.resolve("tree-down/sub/z.txt")));
        ftps.disconnect();
    }

    @Test
    @Timeout(value = 15, unit = TimeUnit.SECONDS)
    void streamsReportAFailedFinalReply() throws Exception {
        // carol's transfers move their data but end with a 451 reply.
        Ftps ftps = new Ftps("127.0.0.1", "carol", "wonder");
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
        ftps.setPort(implicitPort);
        ftps.connect();
        OutputStream out = new FtpsOutputStream(ftps, false, false, "failed.txt", 0, false);
        out.write("lost".getBytes());
        // close reads the final reply, and the 451 turns into an IOException even though the bytes
        // were sent.
        assertThrows(IOException.class, out::close);
        InputStream in = new FtpsInputStream(ftps, false, false, "failed.txt", 0);
        // The data arrives in full before close reports the failure.
        assertEquals("part", new String(in.readAllBytes()));
        assertThrows(IOException.class, in::close);
        // Failed transfers leave the working directory unchanged.
        assertEquals("/", ftps.getDir());
        ftps.disconnect();
    }

    @Test
    void threadedTransferFailuresReachTheCaller() throws Exception {
        Ftps ftps = new Ftps("127.0.0.1", "alice", "wonder");
        ftps.setConnectionType(Ftps.PLAIN);
        ftps.setPort(plainPort);
        ftps.connect();
        // the remote name of the uploaded file is taken by a directory
        File tree = dir.resolve("clash").toFile();
        write(new File(tree, "c.txt"), "c".getBytes());
        // A directory takes the remote name clash/c.txt, so the STOR fails inside the transfer
        // thread and must come out of uploadDir as an FtpException.
        new File(home, "clash/c.txt").mkdirs();
        assertThrows(FtpException.class, () -> ftps.uploadDir(tree, null, false, 1));

        // the local name of the downloaded file is taken by a directory
        write(new File(home, "clash2/d.txt"), "d".getBytes());
        ftps.setFtpFileParser(new ConnectEnterpriseParser());
        ftps.setLocalDir(dir.resolve("clash-down").toFile());
        // Making clash2/d.txt a local directory means the download cannot create its file.
        new File(ftps.getLocalDir(), "clash2/d.txt").mkdirs();
        assertThrows(FtpException.class, () -> ftps.downloadDir("clash2", false, 1));
        ftps.disconnect();
    }

    @Test
    void failedDataHandshakeFailsTheTransfer() {
        // Every read throws SSLHandshakeException, just as reading from a data connection whose
        // TLS handshake failed would.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new SSLHandshakeException("Remote host terminated the handshake");
            }
        };
        // The client is never connected; transmit is expected to wrap the handshake failure in an
        // FtpException instead of letting the IOException through.
        Ftps$BinaryMode binary = new Ftps$BinaryMode(ftps("wonder"));
        assertThrows(FtpException.class, () -> binary.transmit(failing, new ByteArrayOutputStream(), "f.bin",
                FtpProgressEvent.DOWNLOAD, -1L, 0L));
    }

    @Test
    @Timeout(value = 15, unit = TimeUnit.SECONDS)
    void passiveConnectBeforeCommandFailsWithoutWaitingForReply() throws Exception {
        int closedPort;
        // The socket is bound to port 0 and then closed, which leaves a port with no listener, so
        // connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // An unprotected client on the plain listener, built with the trusting TLS context.
        FtpsClient client = FtpsClient.createUnprotected(null,
                new ConnectionParameters("127.0.0.1", plainPort, 3000), context, null, null);
        FtpsClient.PassiveConnector connector = new FtpsClient.PassiveConnector(client, client, "127.0.0.1",
                "127.0.0.1", closedPort, 3000, false, true);
        FtpException e = assertThrows(FtpException.class, () -> connector.openConnection("LIST"));
        // The refused connect sits two causes deep inside the FtpException.
        assertTrue(e.getCause().getCause() instanceof ConnectException, String.valueOf(e.getCause()));
        // the control connection is still in step
        assertEquals(331, client.userName("alice").getCode());
        client.disconnect();
    }

    @Test
    void ftpsClientLogsInAndRunsCommand() throws Exception {
        // A protected client connects to the implicit TLS port and can only succeed because the
        // context trusts the generated certificate.
        FtpsClient client = FtpsClient.createProtected(null,
                new ConnectionParameters("127.0.0.1", implicitPort, 5000), context, null, null);
        assertEquals(331, client.userName("alice").getCode());
        assertEquals(230, client.password("wonder").getCode());
        client.sendCommand("PWD");
        FtpsReply reply = client.readResponse();
        assertEquals(257, reply.getCode());
        // The PWD reply quotes the current directory, here the root.
        assertTrue(reply.getText().contains("\"/\""));
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    void refusedLoginsFail() {
        Ftps wrongPassword = ftps("wrong");
        assertThrows(FtpException.class, wrongPassword::connect);
        assertFalse(wrongPassword.isConnected());

        Ftps refusedServer = ftps("wonder");
        // The verifier rejects the certificate, so connect must fail even though the TLS handshake
        // itself succeeds.
        refusedServer.setFtpsCertificateVerifier(() -> false);
        assertThrows(FtpException.class, refusedServer::connect);
        assertFalse(refusedServer.isConnected());

        // a server that refuses private data connections fails the connect, not clear text data
        Ftps refusedProtection = new Ftps("127.0.0.1", "bob", "wonder");
        refusedProtection.setConnectionType(Ftps.IMPLICIT_SSL);
        refusedProtection.setPort(implicitPort);
        assertThrows(FtpException.class, refusedProtection::connect);
        assertFalse(refusedProtection.isConnected());
    }

    @Test
    @Timeout(value = 15, unit = TimeUnit.SECONDS)
    void failedServerToServerTransferRestoresPrivateData() throws Exception {
        // Two separate alice sessions on the same server act as source and target.
        Ftps source = connected();
        Ftps target = connected();
        // none.txt does not exist, so the transfer fails; the following upload must still run over
        // a secured data connection.
        assertThrows(FtpException.class, () -> new Fxps().transfer(source, target, "none.txt"));
        secureTransfers.clear();
        source.upload(null, write(dir.resolve("fxps/after.txt").toFile(), "after".getBytes()));
        assertEquals(List.of(true), secureTransfers);
        source.disconnect();
        target.disconnect();
    }
}
