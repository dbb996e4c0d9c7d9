/*
 * Checks that LineReader splits a stream on CRLF by default, keeps a lone CR inside a line,
 * reports through hasDelimiter whether the last line read ended with a delimiter, returns null at
 * end of stream, and accepts a custom delimiter.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class LineReaderTest {

    @Test
    void readsDelimitedLines() throws Exception {
        LineReader reader = new LineReader(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nX: a\rb\r\nlast".getBytes("US-ASCII")));
        assertEquals("HTTP/1.1 200 OK", reader.readLine());
        assertTrue(reader.hasDelimiter());
        assertEquals("X: a\rb", reader.readLine("US-ASCII"));
        assertEquals("last", reader.readLine());
        assertFalse(reader.hasDelimiter());
        assertNull(reader.readLine());

        LineReader lf = new LineReader(new ByteArrayInputStream("a\nb\n".getBytes()), new char[] {'\n'});
        assertEquals("a", lf.readLine());
        assertEquals("b", lf.readLine());
    }
}
