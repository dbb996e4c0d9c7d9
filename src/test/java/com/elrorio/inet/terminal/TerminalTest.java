/*
 * Drives the vt100 Terminal in two ways: through a real Telnet session with TelnetPeer, and by
 * feeding text straight to dataReceived. The session test checks option negotiation, printing, tab
 * stops, recorded command sequences, keys sent, and the cursor report. The fed tests cover
 * autowrap, tab stops at the right edge, sequence parsing and cancelling, and scrolling into the
 * rows kept above the screen. Row 1 is the top screen row; with rows kept above the screen, row 0
 * is the newest of them, and a screen copy is checked against later output.
 */
package com.elrorio.inet.terminal;

import static com.elrorio.inet.telnet.TelnetPeer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.telnet.TelnetDataReceivedEvent;
import com.elrorio.inet.telnet.TelnetPeer;
import com.elrorio.inet.terminal.commands.DSRCommand;
import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TerminalTest {

    /**
     * Records the canonical form of each command event, and counts cell events down on a latch so
     * a test can wait for its printed characters.
     */
    static class Recorder extends TerminalAdapter {
        final List<String> commands = new CopyOnWriteArrayList<>();
        final CountDownLatch cells;

        Recorder(int cells) {
            this.cells = new CountDownLatch(cells);
        }

        @Override
        public void onCommandEvent(CommandEvent event) {
            commands.add(event.getCanonicalForm());
        }

        @Override
        public void onCellEvent(CellEvent event) {
            cells.countDown();
        }
    }

    private static String text(Screen screen, int row) {
        return screen.getRow(row).toString();
    }

    private static Terminal feed(Terminal terminal, String data) {
        // Calls the handler directly, with no network, so the screen is updated before feed
        // returns.
        terminal.dataReceived(new TelnetDataReceivedEvent(terminal, data));
        return terminal;
    }

    @Test
    void sessionNegotiatesPrintsTabsConsumesSequencesAndSendsKeys() throws Exception {
        try (TelnetPeer peer = TelnetPeer.plain()) {
            Terminal terminal = new Terminal("vt100", "127.0.0.1", peer.port(), 24, 80, 100);
            Recorder recorder = new Recorder(4);
            terminal.addObserver(recorder);
            terminal.connect();

            peer.send(IAC, DO, 24, IAC, DO, 31, IAC, WILL, 1, IAC, SB, 24, 1, IAC, SE);
            // WILL 31 is followed by a window-size subnegotiation of 80 columns and 24 rows as two
            // 16-bit values, and the terminal-type request is answered with IS (0) "vt100". That
            // makes 3+3+9+3+11 = 29 bytes.
            assertEquals(bytes(IAC, WILL, 24, IAC, WILL, 31, IAC, SB, 31, 0, 80, 0, 24, IAC, SE, IAC, DO, 1,
                IAC, SB, 24, 0, 'v', 't', '1', '0', '0', IAC, SE), peer.read(29));

            peer.send("ab\tc\u001b[2Jd");
            // The latch of 4 waits for the printed cells a, b, c and d.
            assertTrue(recorder.cells.await(5, TimeUnit.SECONDS));
            Screen screen = terminal.getScreenCopy();
            assertEquals("abcd", text(screen, 1));
            // The tab moves from column 2 to the stop at column 8, so c lands at index 8 and d at
            // 9.
            assertEquals('c', screen.getRow(1).cellAt(8).getValue());
            // ESC [ 2 J is recorded in its canonical form without the parameter, and it prints
            // nothing.
            assertEquals(List.of("\t", "\u001b", "\u001b[J"), recorder.commands);

            terminal.send("ls\r");
            assertEquals("ls\r", peer.readText(3));
            DSRCommand.getInstance().execute(new int[] {6}, terminal);
            // DSR 6 reports the cursor as row 1, column 11: the cursor sits at index 10 after d,
            // counted from 1.
            assertEquals("\u001b[1;11R", peer.readText(7));

            terminal.disconnect();
            assertEquals(-1, peer.next());
        }
    }

    @Test
    void autowrapMovesOnAtTheLastColumnElseItIsOverwritten() {
        Terminal wrapping = new Terminal("vt100", "127.0.0.1", 23, 3, 5, 0);
        wrapping.setAutoWrapMode(true);
        feed(wrapping, "abcdefg");
        // In 5 columns with autowrap on, the rest of "abcdefg" continues on row 2.
        assertEquals("abcd", text(wrapping.getScreen(), 1));
        assertEquals("efg", text(wrapping.getScreen(), 2));

        Terminal overwriting = feed(new Terminal("vt100", "127.0.0.1", 23, 3, 5, 0), "abcdefg");
        // With autowrap off, e, f and g all land in the last column, so only g remains there.
        assertEquals("abcdg", text(overwriting.getScreen(), 1));
    }

    @Test
    void tabsStopAtTheEdgeAndSequencesEndOrAreCancelled() {
        Terminal terminal = feed(new Terminal("vt100", "127.0.0.1", 23, 2, 20, 0), "\t\tx\ty");
        // In 20 columns the tabs stop at 8 and then 16; from 17 there is no stop before the edge,
        // so y lands in the last column, 19.
        assertEquals('x', terminal.getScreen().getRow(1).cellAt(16).getValue());
        assertEquals('y', terminal.getScreen().getRow(1).cellAt(19).getValue());

        // ESC ( 0 takes three characters, ESC D two; ESC [ ? h ends at its letter
        // though no number follows the marker; CAN drops the sequence in
        // progress and ESC starts a new one; LF moves down a row
        Terminal sequences = feed(new Terminal("vt100", "127.0.0.1", 23, 2, 20, 0),
            "a\u001b(0b\u001bDc\u001b[?h\u001b[1\u0018d\u001b[\u001b(Be\nf");
        assertEquals("abcde", text(sequences.getScreen(), 1));
        // LF moves down a row but keeps the column, so f sits below the cell after e, at index 5.
        assertEquals('f', sequences.getScreen().getRow(2).cellAt(5).getValue());
    }

    @Test
    void linesScrollIntoTheScrollBackAndACopyKeepsItsRows() {
        // Two screen rows, five columns and one row kept above the screen; the copy is taken after
        // a has scrolled up.
        Terminal terminal = feed(new Terminal("vt100", "127.0.0.1", 23, 2, 5, 1), "a\nb\nc");
        Screen copy = terminal.getScreenCopy();
        feed(terminal, "\nd");
        // one row is kept above the screen
        assertEquals("b", text(terminal.getScreen(), 0));
        assertEquals("c", text(terminal.getScreen(), 1));
        assertEquals("d", text(terminal.getScreen(), 2));
        // The later "\nd" leaves the copy's rows unchanged.
        assertEquals("a", text(copy, 0));
        assertEquals("c", text(copy, 2));
    }
}
