/*
 * Drives FtpBaseImplementation against an Apache FtpServer started once for the class on a
 * loopback port, with one user whose home is a shared temporary directory. Each test connects
 * through the helper, which stores the client in a field so the after-each hook disconnects it
 * even when an assertion fails. Tests check server-side results by reading the home directory
 * directly, and use the Recorder listener to see the commands, replies and progress the client
 * reports. The later tests cover rules the jobs depend on: stream close reading the final reply,
 * restart offsets, compressed and extended data connections, and unique names.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP jobs through FtpBaseImplementation, used on its own, against an
 * in-process Apache FtpServer.
 */
class FtpBaseImplementationTest {

    @TempDir
    static Path home;
    static FtpServer server;
    static int port;
    FtpBaseImplementation ftp;

    @BeforeAll
    static void startServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is needed for the uploads, renames, deletes and directory changes the
        // tests make.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void disconnect() {
        if (ftp != null) {
            ftp.disconnect();
        }
    }

    /**
     * The password is a parameter so one test can log in with a wrong one.
     */
    private FtpBaseImplementation connect(String password) throws FtpException {
        ftp = new FtpBaseImplementation();
        ftp.setHost("127.0.0.1");
        ftp.setPort(port);
        ftp.setUser("user");
        ftp.setPassword(password);
        ftp.setTimeout(5000);
        ftp.connect();
        return ftp;
    }

    private void put(String name, byte[] data) throws FtpException {
        // Third argument false is the non-append case and fourth argument 0 the restart offset, as
        // the restart test shows by varying them.
        ftp.upload(new ByteArrayInputStream(data), name, false, 0, data.length, false);
    }

    private byte[] get(String name, long offset) throws FtpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftp.download(out, name, offset);
        return out.toByteArray();
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the data the same on every run for a given length.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    void connectsLogsInReportsSystemAndDisconnects() throws Exception {
        connect("secret");
        assertTrue(ftp.isConnected());
        assertTrue(ftp.getSystemType().startsWith("UNIX"));
        assertTrue(ftp.noop().startsWith("200"));
        ftp.disconnect();
        assertFalse(ftp.isConnected());
        // 221 is the FTP reply to QUIT, still readable after disconnect.
        assertEquals(221, ftp.getResponseCode());
    }

    @Test
    void wrongPasswordEndsInFtpException() {
        FtpException e = assertThrows(FtpException.class, () -> connect("wrong"));
        // 530 is the FTP "not logged in" reply.
        assertTrue(e.getMessage().startsWith("530"), e.getMessage());
    }

    @Test
    void makesEntersPrintsAndRemovesADirectory() throws Exception {
        connect("secret");
        ftp.makeDir("work");
        ftp.setDir("work");
        assertEquals("/work", ftp.getDir());
        ftp.dirUp();
        assertEquals("/", ftp.getDir());
        ftp.deleteDir("work", false);
        assertFalse(Files.exists(home.resolve("work")));
        assertThrows(FtpException.class, () -> ftp.setDir("work"));
        // 550 is the reply for a directory that no longer exists.
        assertEquals(550, ftp.getResponseCode());
    }

    @Test
    void uploadsAndDownloadsBinaryInPassiveMode() throws Exception {
        connect("secret");
        byte[] data = randomBytes(100000);
        put("passive.bin", data);
        assertArrayEquals(data, Files.readAllBytes(home.resolve("passive.bin")));
        assertArrayEquals(data, get("passive.bin", 0));
    }

    @Test
    void activeModeListensOnTheDataPortRange() throws Exception {
        int free;
        // Binds and closes a socket on port 0 to find a port that is likely free as the start of
        // the active-mode range.
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        connect("secret");
        ftp.setPassive(false);
        ftp.setDataPortStart(free);
        ftp.setDataPortEnd(free + 10);
        // Before any transfer the data port is expected to be the start of the range.
        assertEquals(free, ftp.getDataPort());
        Recorder recorder = new Recorder();
        ftp.addListener(recorder);
        byte[] data = randomBytes(30000);
        put("active.bin", data);
        assertArrayEquals(data, get("active.bin", 0));
        String[] command = recorder.commands.stream().filter(c -> c.startsWith("PORT 127,0,0,1,")).findFirst()
                .orElseThrow().split(",");
        // The PORT command splits into "PORT 127", "0", "0", "1", high byte, low byte; for example
        // 195,81 gives 195 * 256 + 81 = 50001.
        int used = Integer.parseInt(command[4]) * 256 + Integer.parseInt(command[5]);
        assertTrue(used >= free && used <= free + 10, "port " + used);
    }

    @Test
    void asciiModeSendsCrLfAndStoresLocalLineEnds() throws Exception {
        connect("secret");
        ftp.setTransferMode(Ftp.ASCII);
        String sep = System.lineSeparator();
        // Text is written with the local line separator; in ASCII mode it crosses the wire as
        // CRLF.
        put("text.txt", ("one" + sep + "two" + sep).getBytes(StandardCharsets.US_ASCII));
        // A file written straight to the server home with bare LF endings, to see how it comes
        // back.
        Files.write(home.resolve("server.txt"), "a\nb\n".getBytes(StandardCharsets.US_ASCII));
        // Both the round-tripped file and the LF file are expected to arrive with the local line
        // separator.
        assertEquals("one" + sep + "two" + sep, new String(get("text.txt", 0), StandardCharsets.US_ASCII));
        assertEquals("a" + sep + "b" + sep, new String(get("server.txt", 0), StandardCharsets.US_ASCII));
    }

    @Test
    void listsNamesAndMachineEntriesOfADirectory() throws Exception {
        connect("secret");
        ftp.makeDir("list");
        put("list/a.txt", new byte[3]);
        put("list/b.txt", new byte[4]);
        // The name listing is a raw Vector of String names.
        Vector names = ftp.getNameListing("list");
        assertTrue(names.contains("a.txt") && names.contains("b.txt"), names.toString());
        List<String> entries = new ArrayList<>();
        for (Object file : ftp.getMachineDirListing("list")) {
            entries.add(((FtpFile) file).getFilename());
        }
        // Listing order is not assumed, so the names are sorted before comparing.
        assertEquals(List.of("a.txt", "b.txt"), entries.stream().sorted().toList());
        assertEquals("b.txt", ftp.getMachineFileListing("list/b.txt").getFilename());
    }

    @Test
    void renamesDeletesAndReadsSizeAndModificationTime() throws Exception {
        connect("secret");
        put("file.dat", "hello".getBytes(StandardCharsets.US_ASCII));
        // "hello" is 5 bytes.
        assertEquals(5, ftp.getFileSize("file.dat"));
        // The time is a whole number of seconds, and the test expects it back unchanged from the
        // server.
        Date time = new Date(1500000000000L);
        ftp.setFileModificationTime("file.dat", time);
        assertEquals(time, ftp.getFileTimeStamp("file.dat"));
        ftp.renameFile("file.dat", "renamed.dat");
        assertTrue(Files.exists(home.resolve("renamed.dat")));
        ftp.deleteFile("renamed.dat");
        assertFalse(Files.exists(home.resolve("renamed.dat")));
        // By default a failed SIZE reply throws.
        assertThrows(FtpException.class, () -> ftp.getFileSize("renamed.dat"));
        ftp.setErrorOnSizeCommand(false);
        // With errors on SIZE turned off, the failed reply gives -1 instead.
        assertEquals(-1, ftp.getFileSize("renamed.dat"));
    }

    @Test
    void listenerReceivesCommandResponseAndProgressEvents() throws Exception {
        connect("secret");
        Recorder recorder = new Recorder();
        ftp.addListener(recorder);
        // A block size of 4 splits the 10-byte upload into blocks of 4, 4 and 2.
        ftp.setBlockTransferSize(4);
        ftp.setTargetFile("events.dat");
        put("events.dat", "0123456789".getBytes(StandardCharsets.US_ASCII));
        assertTrue(recorder.commands.contains("STOR events.dat"), recorder.commands.toString());
        assertTrue(recorder.responses.stream().anyMatch(r -> r.startsWith("226")), recorder.responses.toString());
        // Progress reports running totals: 4, then 8, then 10.
        assertEquals(List.of(4L, 8L, 10L), recorder.progress);
        // Progress events are expected to carry the target file name.
        assertEquals("events.dat", recorder.progressName);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    void streamsReadTheFinalReplyWhenClosed() throws Exception {
        // Closing each stream must read the transfer's final reply, 226, so the control connection
        // is back in step and the following NOOP gets its own 200.
        connect("secret");
        try (OutputStream out = ftp.getOutputStream("stream.dat", false, 0)) {
            out.write("streamed".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(226, ftp.getResponseCode());
        try (InputStream in = ftp.getInputStream("stream.dat", 0)) {
            assertEquals("streamed", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        assertEquals(226, ftp.getResponseCode());
        assertTrue(ftp.noop().startsWith("200"));
    }

    @Test
    void restartsTransfersAtAnOffset() throws Exception {
        connect("secret");
        put("resume.dat", "0123456789".getBytes(StandardCharsets.US_ASCII));
        // Starting at offset 7 of "0123456789" leaves "789".
        assertEquals("789", new String(get("resume.dat", 7), StandardCharsets.US_ASCII));
        byte[] local = "0123456789XYZ".getBytes(StandardCharsets.US_ASCII);
        // With offset 10 the first 10 local bytes are skipped and only "XYZ" is sent, yet the
        // server file ends up equal to all 13 local bytes.
        ftp.upload(new ByteArrayInputStream(local), "resume.dat", false, 10, local.length, false);
        assertArrayEquals(local, Files.readAllBytes(home.resolve("resume.dat")));
        // With the append flag set, "!" is added to the end of the existing file.
        ftp.upload(new ByteArrayInputStream("!".getBytes()), "resume.dat", true, 0, 1, false);
        assertEquals("0123456789XYZ!", Files.readString(home.resolve("resume.dat")));
        byte[] longer = "0123456789XYZ!+-".getBytes(StandardCharsets.US_ASCII);
        // This stream skips at most 4 bytes per call, so reaching offset 14 takes calls of 4, 4, 4
        // and 2; the upload must keep skipping until the offset is reached.
        InputStream shortSkips = new FilterInputStream(new ByteArrayInputStream(longer)) {
            @Override
            public long skip(long count) throws IOException {
                return super.skip(Math.min(count, 4));
            }
        };
        ftp.upload(shortSkips, "resume.dat", false, 14, longer.length, false);
        assertArrayEquals(longer, Files.readAllBytes(home.resolve("resume.dat")));
    }

    @Test
    void compressedAndExtendedDataConnectionsCarryTheData() throws Exception {
        connect("secret");
        // All-zero data, which compresses well, checked once on upload in passive EPSV mode and
        // once on download in active EPRT mode.
        byte[] data = new byte[50000];
        ftp.setCompression(true);
        ftp.setUseEPSV(true);
        put("z.bin", data);
        assertArrayEquals(data, Files.readAllBytes(home.resolve("z.bin")));
        ftp.setPassive(false);
        ftp.setUseEPRT(true);
        assertArrayEquals(data, get("z.bin", 0));
    }

    @Test
    void storesUnderAUniqueName() throws Exception {
        connect("secret");
        put("unique.dat", new byte[1]);
        String name = ftp.uploadUnique(new ByteArrayInputStream("u".getBytes()), "unique.dat");
        assertNotEquals("unique.dat", name);
        // The returned name may include a path, so only the part after the last '/' is looked up
        // in the home directory.
        assertEquals("u", Files.readString(home.resolve(name.substring(name.lastIndexOf('/') + 1))));
    }

    /** Records the events a listener receives. */
    static class Recorder implements FtpListener {
        /**
         * Each list keeps its events in arrival order.
         */
        final List<String> commands = new ArrayList<>();
        final List<String> responses = new ArrayList<>();
        /**
         * Running byte totals, one per progress event.
         */
        final List<Long> progress = new ArrayList<>();
        String progressName;
        /**
         * Counts of connect and connection-lost events, read by FtpRulesTest.
         */
        int connected;
        int lost;

        public void commandSent(FtpCommandEvent event) {
            commands.add(event.getCommand());
        }

        public void responseReceived(FtpResponseEvent event) {
            responses.add(event.getResponse());
        }

        public void progress(FtpProgressEvent event) {
            progress.add(event.getBytes());
            progressName = event.getFilename();
        }

        public void changeDir(FtpChangeDirEvent event) {
        }

        public void connected(FtpConnectedEvent event) {
            connected++;
        }

        public void connectionLost(FtpConnectionLostEvent event) {
            lost++;
        }

        public void listing(FtpListingEvent event) {
        }

        public void renameFile(FtpRenameFileEvent event) {
        }

        public void upload(FtpUploadEvent event) {
        }
    }
}
