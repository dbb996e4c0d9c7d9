package com.elrorio.inet.terminal;

import static com.elrorio.inet.telnet.TelnetPeer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.telnet.TelnetDataReceivedEvent;
import com.elrorio.inet.telnet.TelnetPeer;
import com.elrorio.inet.terminal.commands.CPRCommand;
import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TerminalTest {

    static class Recorder extends TerminalAdapter {
        final List<String> commands = new CopyOnWriteArrayList<>();
        final List<String> cells = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        final String last;

        Recorder(String last) {
            this.last = last;
        }

        @Override
        public void onCommandEvent(CommandEvent event) {
            commands.add(event.getCanonicalForm());
        }

        @Override
        public void onCellEvent(CellEvent event) {
            String cell = event.getRow() + "," + event.getColumn();
            cells.add(cell);
            if (cell.equals(last)) {
                done.countDown();
            }
        }
    }

    private static String text(Screen screen, int row) {
        return screen.getRow(row).toString();
    }

    private static Terminal feed(Terminal terminal, String data) {
        terminal.dataReceived(new TelnetDataReceivedEvent(terminal, data));
        return terminal;
    }

    @Test
    void sessionNegotiatesPrintsTabsConsumesSequencesAndSendsKeys() throws Exception {
        try (TelnetPeer peer = TelnetPeer.plain()) {
            Terminal terminal = new Terminal("vt100", "127.0.0.1", peer.port(), 24, 80, 100);
            Recorder recorder = new Recorder("1,10");
            terminal.addObserver(recorder);
            terminal.connect();

            peer.send(IAC, DO, 24, IAC, DO, 31, IAC, WILL, 1, IAC, SB, 24, 1, IAC, SE);
            assertEquals(bytes(IAC, WILL, 24, IAC, WILL, 31, IAC, SB, 31, 0, 80, 0, 24, IAC, SE, IAC, DO, 1,
                IAC, SB, 24, 0, 'v', 't', '1', '0', '0', IAC, SE), peer.read(29));

            peer.send("ab\tc\u001b[2Jd");
            assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
            Screen screen = terminal.getScreenCopy();
            assertEquals("abcd", text(screen, 1));
            assertEquals('c', screen.getRow(1).cellAt(8).getValue());
            assertEquals(List.of("1,1", "1,2", "1,9", "1,10"), recorder.cells);
            assertEquals(List.of("\t", "\u001b", "\u001b[J"), recorder.commands);

            terminal.send("ls\r");
            assertEquals("ls\r", peer.readText(3));
            CPRCommand.getInstance().send(null, terminal);
            assertEquals("\u001b[1;11R", peer.readText(7));

            terminal.disconnect();
            assertEquals(-1, peer.next());
        }
    }

    @Test
    void autowrapUsesTheLastColumnBeforeWrapping() {
        Terminal wrapping = new Terminal("vt100", "127.0.0.1", 23, 3, 5, 0);
        wrapping.setAutoWrapMode(true);
        feed(wrapping, "abcdefg");
        assertEquals("abcde", text(wrapping.getScreen(), 1));
        assertEquals("fg", text(wrapping.getScreen(), 2));

        Terminal overwriting = feed(new Terminal("vt100", "127.0.0.1", 23, 3, 5, 0), "abcdefg");
        assertEquals("abcdg", text(overwriting.getScreen(), 1));
    }

    @Test
    void tabsStopAtTheEdgeAndSequencesEndOrAreCancelled() {
        Terminal terminal = feed(new Terminal("vt100", "127.0.0.1", 23, 2, 20, 0), "\t\tx\ty");
        assertEquals('x', terminal.getScreen().getRow(1).cellAt(16).getValue());
        assertEquals('y', terminal.getScreen().getRow(1).cellAt(19).getValue());

        // ESC ( 0 takes three characters, ESC D two; CAN drops the sequence in
        // progress and ESC starts a new one; LF moves down a row
        Terminal sequences = feed(new Terminal("vt100", "127.0.0.1", 23, 2, 20, 0),
            "a\u001b(0b\u001bDc\u001b[1\u0018d\u001b[\u001b(Be\nf");
        assertEquals("abcde", text(sequences.getScreen(), 1));
        assertEquals('f', sequences.getScreen().getRow(2).cellAt(5).getValue());
    }

    @Test
    void screenErasesScrollsAndCopies() {
        Screen screen = new Screen(2, 3, 1);
        Screen.Cursor cursor = screen.getCursor();
        for (int i = 0; i < 6; i++) {
            cursor.getCell().setValue((char) ('a' + i));
            if (i % 3 == 2) {
                cursor.scrollUp();
                cursor.moveHome();
            } else {
                cursor.moveRight(1);
            }
        }
        // "abc" scrolled off into the scroll-back, "def" is row 1, row 2 is new
        assertEquals("abc", text(screen, 0));
        assertEquals("def", text(screen, 1));
        assertEquals("", text(screen, 2));
        Screen copy = new Screen(screen);

        cursor.scrollDown();
        cursor.scrollDown();
        assertEquals("", text(screen, 1));
        assertEquals("def", text(screen, 2));
        cursor.moveRight(1);
        screen.getRow(1).cellAt(0).setValue('x');
        screen.erase(1, 1);
        assertEquals("", text(screen, 1));
        screen.getCursor().scrollUp();
        screen.eraseLine(3, 3);
        assertEquals("de", text(screen, 2));
        screen.erase(2, 3);
        assertEquals("d", text(screen, 2));

        assertEquals("def", text(copy, 1));
        assertEquals(1, copy.getCursor().column());
        assertEquals(2, copy.getCursor().row());
    }

    @Test
    void specialGraphicsDrawLines() {
        assertEquals('\u2500', SpecialGraphic.getInstance().encode('q'));
        assertEquals('\u00b7', SpecialGraphic.getInstance().encode('~'));
        assertEquals('A', SpecialGraphic.getInstance().encode('A'));
    }
}
