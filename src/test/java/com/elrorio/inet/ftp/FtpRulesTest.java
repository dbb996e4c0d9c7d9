/*
 * Tests FTP rules against scripted servers on loopback sockets, and parsing and CRC helpers on
 * fixed input. Each scripted server runs on its own thread, reads the client's commands line by
 * line and writes replies chosen to hit one case: a multi-line greeting, a quoted directory, a
 * dropped connection, a negative final reply after a transfer, or no greeting at all. The client
 * helper sets no password and does not connect, so each test controls when the dialogue starts.
 * The last tests check the machine-listing entry parser, the ConnectEnterpriseParser listing
 * parser and CRCComputer.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

/**
 * Rules the FTP jobs rest on: reply reading against a scripted server,
 * machine-listing entries, listing parsing and the CRC of local data.
 */
class FtpRulesTest {

    private static FtpBaseImplementation client(ServerSocket server, int timeout) {
        FtpBaseImplementation ftp = new FtpBaseImplementation();
        ftp.setHost("127.0.0.1");
        ftp.setPort(server.getLocalPort());
        ftp.setUser("user");
        ftp.setTimeout(timeout);
        return ftp;
    }

    @Test
    void readsMultiLineRepliesQuotedDirectoriesAndALostConnection() throws Exception {
        // Backlog 1 on loopback: the test needs only one client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    // A "220-" line opens a multi-line reply that only a later "220 " line closes;
                    // the "230 " line inside has a different code, so it must not end the reply.
                    out.write("220-Welcome\r\n230 inside the greeting\r\n220 ready\r\n".getBytes());
                    in.readLine();
                    // Replying 230 to USER means the login completes without a PASS command, as
                    // the command list checked below shows.
                    out.write("230 logged in\r\n".getBytes());
                    in.readLine();
                    // Quotes inside the quoted path are doubled, so the client must collapse them
                    // to get /a "q".
                    out.write("257 \"/a \"\"q\"\"\" is current\r\n".getBytes());
                    // Reads the next command, NOOP, then closes the socket without replying, so
                    // the client sees a lost connection.
                    in.readLine();
                } catch (Exception e) {
                    // the client sees the closed connection
                }
            });
            peer.start();
            FtpBaseImplementation ftp = client(server, 5000);
            FtpBaseImplementationTest.Recorder recorder = new FtpBaseImplementationTest.Recorder();
            ftp.addListener(recorder);
            ftp.connect();
            assertEquals(1, recorder.connected);
            // Multi-line reply lines are joined with \n and the CRLFs are dropped.
            assertEquals("220-Welcome\n230 inside the greeting\n220 ready", recorder.responses.get(0));
            assertEquals(List.of("USER user"), recorder.commands);
            assertEquals("/a \"q\"", ftp.getDir());
            assertEquals(257, ftp.getResponseCode());
            assertThrows(FtpException.class, ftp::noop);
            // The dropped connection is reported once to the listener and leaves the client
            // disconnected.
            assertEquals(1, recorder.lost);
            assertFalse(ftp.isConnected());
            peer.join();
        }
    }

    @Test
    void streamsFailWhenTheFinalReplyIsNegative() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    out.write("220 ready\r\n".getBytes());
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("PASV")) {
                            int port = data.getLocalPort();
                            // PASV encodes the port as high and low byte; port 50001 becomes
                            // 195,81.
                            out.write(("227 passive (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")\r\n").getBytes());
                        } else if (line.startsWith("STOR") || line.startsWith("RETR")) {
                            out.write("150 opening\r\n".getBytes());
                            try (Socket channel = data.accept()) {
                                if (line.startsWith("RETR")) {
                                    channel.getOutputStream().write("part".getBytes());
                                } else {
                                    channel.getInputStream().readAllBytes();
                                }
                            }
                            // 451 is sent only after the data socket is closed, so the client gets
                            // it when its stream closes.
                            out.write("451 transfer aborted\r\n".getBytes());
                        } else {
                            // Every other command, such as TYPE, just gets 200.
                            out.write("200 ok\r\n".getBytes());
                        }
                    }
                } catch (Exception e) {
                    // the client has gone
                }
            });
            peer.start();
            FtpBaseImplementation ftp = client(server, 5000);
            ftp.connect();
            OutputStream upload = ftp.getOutputStream("up.dat", false, 0);
            upload.write("data".getBytes());
            // The upload's data goes through, but close reads the negative 451 reply and throws.
            assertThrows(IOException.class, upload::close);
            InputStream download = ftp.getInputStream("down.dat", 0);
            // The download returns all its data before close reports the 451.
            assertEquals("part", new String(download.readAllBytes(), StandardCharsets.US_ASCII));
            assertThrows(IOException.class, download::close);
            assertEquals(451, ftp.getResponseCode());
            ftp.disconnect();
            peer.join();
        }
    }

    @Test
    void silentServerEndsInFtpExceptionAfterTheTimeout() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            // The server socket accepts into its backlog but never sends a greeting, so connect
            // waits out the 300 ms timeout and throws FtpException well under 5 seconds.
            assertThrows(FtpException.class, () -> client(server, 300).connect());
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    void machineEntryKeepsThePathAfterTheFirstSpaceAndNeedsOne() {
        MLSEntryAssembler assembler = new MLSEntryAssembler();
        // Facts end at the first space; the rest, spaces and all, is the path.
        assertEquals("my file.txt", assembler.restoreEntry("type=file;size=5; my file.txt").getPathname());
        // Without a space after the facts there is no path, and the parser refuses the entry.
        assertThrows(IllegalArgumentException.class, () -> assembler.restoreEntry("type=file;size=5;"));
    }

    @Test
    void connectEnterpriseParserReadsNamesAndKeepsTheLine() throws Exception {
        String line = "-rw-r--r-- 1 owner group 5 Jan 01 12:00 two words.txt";
        Enumeration files = new ConnectEnterpriseParser().parse(new BufferedReader(
                new StringReader("total 1\n" + line + "\n-rw-r--r-- 1 owner group 5 Jan 01\n")));
        List<FtpFile> list = new ArrayList<>();
        while (files.hasMoreElements()) {
            list.add((FtpFile) files.nextElement());
        }
        assertEquals(1, list.size());
        assertEquals("two words.txt", list.get(0).getFilename());
        assertEquals("Jan 01", list.get(0).getDate());
        // toString gives back the raw listing line.
        assertEquals(line, list.get(0).toString());
    }

    @Test
    void crcCoversOnlyTheRequestedBytes() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        CRC32 expected = new CRC32();
        expected.update(data, 0, 6);
        // Only the first 6 bytes, "012345", should go into the CRC.
        assertEquals(expected.getValue(), new CRCComputer().compute(new ByteArrayInputStream(data), 6));
    }
}
