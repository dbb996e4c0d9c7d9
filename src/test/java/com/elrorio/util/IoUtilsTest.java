/*
 * Checks IoUtils reading up to a delimiter from byte streams and readers, including partial and
 * overlapping delimiters, filling a growing ByteBuilder, and write failures that appear only on
 * flush, as well as Logger2 staying released once flushed.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

class IoUtilsTest {

    @Test
    void readsUntilDelimiter() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("USER a\r\nPASS b\r\ntail".getBytes());
        byte[] crlf = {13, 10};
        // With false the delimiter is dropped, with true it is kept; the last piece comes back
        // without one, then end of stream gives null.
        assertEquals("USER a", new String(IoUtils.readUntilDelimiter(in, crlf, false)));
        assertEquals("PASS b\r\n", new String(IoUtils.readUntilDelimiter(in, crlf, true)));
        assertEquals("tail", new String(IoUtils.readUntilDelimiter(in, crlf, false)));
        assertNull(IoUtils.readUntilDelimiter(in, crlf, false));

        StringBuffer text = new StringBuffer();
        // The reader form appends to the buffer and returns how many characters it appended, here
        // 2 for "ab".
        assertEquals(2, IoUtils.readUntilDelimiter(new StringReader("ab;cd"), text, ";", false));
        assertEquals("ab", text.toString());
    }

    @Test
    void partialDelimiterRules() throws Exception {
        byte[] crlf = {13, 10};
        // A partial delimiter at end of stream stays in the result.
        assertEquals("abc\r", new String(IoUtils.readUntilDelimiter(new ByteArrayInputStream("abc\r".getBytes()), crlf, false)));
        ByteArrayInputStream in = new ByteArrayInputStream("A\r\r\nB".getBytes());
        // In "A\r\r\n" the first CR starts a match that breaks at the second CR, which starts the
        // real delimiter, so the result is "A\r".
        assertEquals("A\r", new String(IoUtils.readUntilDelimiter(in, crlf, false)));
        assertEquals("B", new String(IoUtils.readUntilDelimiter(in, crlf, false)));
        // In "A---endB" the delimiter "--end" starts at the second dash, so the first dash stays
        // and the result is "A-".
        assertEquals("A-", new String(IoUtils.readUntilDelimiter(new ByteArrayInputStream("A---endB".getBytes()), "--end".getBytes(), false)));

        StringReader reader = new StringReader("A\r\r\nab\r");
        StringBuffer line = new StringBuffer();
        assertEquals(2, IoUtils.readUntilDelimiter(reader, line, "\r\n", false));
        assertEquals("A\r", line.toString());
        line.setLength(0);
        // At end of stream the partial delimiter stays in the line, and all 3 characters are
        // counted.
        assertEquals(3, IoUtils.readUntilDelimiter(reader, line, "\r\n", false));
        assertEquals("ab\r", line.toString());
        line.setLength(0);
        assertEquals(1, IoUtils.readUntilDelimiter(new StringReader("x"), line, "ab", false));
        assertEquals("x", line.toString());
    }

    @Test
    void loggerReleasedToTheEndStaysReleased() {
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        Logger2 first = new Logger2(out);
        first.flush();
        // Creating a second Logger2 on the same stream must not bring the flushed first one back,
        // so it still reports an error.
        new Logger2(out);
        assertTrue(first.checkError());
    }

    @Test
    void readIntoBufferMovesPositionAndStopsAtEnd() throws Exception {
        ByteBuilder builder = new ByteBuilder(2);
        builder.append((byte) 'x');
        // Reads 3 of the 4 bytes after the existing 'x', growing the builder past its initial
        // capacity of 2.
        IoUtils.readIntoBuffer(builder, 3, new ByteArrayInputStream("abcd".getBytes()));
        assertEquals("xabc", new String(builder.toByteArray()));
        assertThrows(IllegalArgumentException.class, () -> builder.setPosition(-1));
        // Asking for 2 bytes from a stream that holds 1 ends in EOFException.
        assertThrows(EOFException.class, () -> IoUtils.readIntoBuffer(builder, 2, new ByteArrayInputStream(new byte[1])));
    }

    @Test
    void failedFlushOnCloseFailsTheWrite() {
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        // Each write fails only when the buffer is flushed, and that failure must still come out
        // of writeText and writeBytes as an IOException.
        assertThrows(IOException.class, () -> IoUtils.writeText("text", new BufferedWriter(new OutputStreamWriter(full))));
        assertThrows(IOException.class, () -> IoUtils.writeBytes("bytes".getBytes(), new BufferedOutputStream(full)));
    }
}
