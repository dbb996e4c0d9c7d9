/*
 * Runs a Telnet client against TelnetPeer, with or without a TelnetEvents listener. The tests
 * check option answers, subnegotiation reports, IAC doubling in data, and how many disconnect
 * events a client close or a host close produces. The last two tests drive TelnetInputStream
 * directly over in-memory bytes to check terminator matching and end of stream.
 */
package com.elrorio.inet.telnet;

import static com.elrorio.inet.telnet.TelnetPeer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class TelnetTest {

    @Test
    void sessionAnswersOptionsReceivesTextAndSendsALine() throws Exception {
        try (TelnetPeer peer = TelnetPeer.plain()) {
            Telnet telnet = new Telnet("127.0.0.1", peer.port());
            TelnetEvents events = new TelnetEvents(telnet);
            telnet.connect();
            // The connected event has already fired by the time connect returns.
            assertEquals(1, events.connected.get());

            // The listener agrees to DO 24, refuses DO 31 with WONT, and accepts WILL 1 with DO,
            // giving the nine bytes below in request order.
            peer.send(IAC, DO, 24, IAC, DO, 31, IAC, WILL, 1);
            peer.send("login: ");
            assertEquals(bytes(IAC, WILL, 24, IAC, WONT, 31, IAC, DO, 1), peer.read(9));
            assertEquals("login: ", events.awaitData("login: "));

            telnet.getOutputStream().write("guest\r\n".getBytes());
            assertEquals("guest\r\n", peer.readText(7));

            telnet.disconnect();
            // -1 shows that the client has closed its side of the socket.
            assertEquals(-1, peer.next());
            // After the reader thread ends, a second disconnect must not report a second event.
            telnet.reader.join(5000);
            telnet.disconnect();
            assertEquals(1, events.disconnected.get());
        }
    }

    @Test
    void withoutListenerRequestsAreRefusedAndOthersIgnored() throws Exception {
        try (TelnetPeer peer = TelnetPeer.plain()) {
            Telnet telnet = new Telnet("127.0.0.1", peer.port());
            telnet.connect();
            // With no listener, DO is refused with WONT and WILL with DONT.
            peer.send(IAC, DO, 31, IAC, WILL, 3, IAC, DONT, 1, IAC, WONT, 1, IAC, SB, 24, 1, IAC, SE, IAC, DO, 5);
            // DONT, WONT and SB get no answer: WONT 5 follows DONT 3 directly
            assertEquals(bytes(IAC, WONT, 31, IAC, DONT, 3, IAC, WONT, 5), peer.read(9));
            telnet.disconnect();
        }
    }

    @Test
    void subnegotiationIsReportedAndIacIsDoubledInData() throws Exception {
        try (TelnetPeer peer = TelnetPeer.plain()) {
            Telnet telnet = new Telnet("127.0.0.1", peer.port());
            TelnetEvents events = new TelnetEvents(telnet);
            telnet.connect();
            // IAC IAC inside the parameters does not end them; IAC IAC in data is one byte
            peer.send(IAC, SB, 24, 1, IAC, IAC, IAC, SE, 'o', IAC, IAC, 'k');
            String data = events.awaitData("k");
            assertEquals(3, data.length(), data);
            assertTrue(data.startsWith("o"));
            assertEquals(java.util.List.of(24), events.subOptions);

            // The 255 in data is sent doubled, and sendCommand puts IAC before 241.
            telnet.getOutputStream().write(new byte[] {'a', (byte) 255, 'b'});
            telnet.sendCommand(241);
            assertEquals(bytes('a', IAC, IAC, 'b', IAC, 241), peer.read(6));
            telnet.disconnect();
        }
    }

    @Test
    void hostClosingTheConnectionDisconnectsOnce() throws Exception {
        TelnetPeer peer = TelnetPeer.plain();
        Telnet telnet = new Telnet("127.0.0.1", peer.port());
        TelnetEvents events = new TelnetEvents(telnet);
        telnet.connect();
        peer.send("bye");
        events.awaitData("bye");
        // The host closes first, so the reader thread must end on its own.
        peer.close();
        telnet.reader.join(5000);
        assertFalse(telnet.reader.isAlive());
        telnet.disconnect();
        assertEquals(1, events.disconnected.get());
    }

    @Test
    void terminatorMatchStartsAgainAfterAMismatch() throws Exception {
        String[] prompt = {"$ "};
        Telnet telnet = new Telnet("127.0.0.1");
        TelnetInputStream line = new TelnetInputStream(telnet, new ByteArrayInputStream("$a b$ rest".getBytes()));
        // "$" starts a match that fails at "a", and the match starts again until "$ ", leaving "
        // rest" unread.
        assertEquals("$a b$ ", line.readLine(prompt));
        TelnetInputStream block = new TelnetInputStream(telnet, new ByteArrayInputStream("$x y\n$ z".getBytes()));
        // readBlock reads across the newline and stops only at the prompt.
        assertEquals("$x y\n$ ", block.readBlock(prompt));
    }

    @Test
    void bulkReadReportsTheEndOfTheStream() throws Exception {
        TelnetInputStream in = new TelnetInputStream(new Telnet("127.0.0.1"), new ByteArrayInputStream("ab".getBytes()));
        byte[] buffer = new byte[4];
        // The first read returns the 2 bytes available; the next one reports end of stream as -1.
        assertEquals(2, in.read(buffer));
        assertEquals(-1, in.read(buffer));
    }
}
