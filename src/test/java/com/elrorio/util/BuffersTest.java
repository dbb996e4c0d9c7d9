/*
 * Exercises the byte buffer classes: ByteBuffer growth and subsequence search, ByteBuilder
 * searches that stop at the written length, and the splitting rules of BufferSplitter and
 * ByteBufferTokenizer. The split helper drains a splitter through hasMoreElements and nextElement
 * into a list of strings.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BuffersTest {

    private static List<String> split(BufferSplitter splitter) {
        List<String> parts = new ArrayList<>();
        while (splitter.hasMoreElements()) {
            parts.add(splitter.nextElement().toString());
        }
        return parts;
    }

    @Test
    void newBufferStartsEmptyAndGrows() {
        // An initial capacity of 2 is smaller than the five bytes appended, so the append has to
        // grow the storage.
        ByteBuffer buffer = new ByteBuffer(2);
        assertEquals(0, buffer.length());
        buffer.append("hello".getBytes());
        assertEquals("hello", new ByteBuffer().toString() + buffer);
        assertEquals(2, buffer.indexOf("llo".getBytes()));
        assertEquals(-1, buffer.indexOf("lx".getBytes()));
    }

    @Test
    void byteBuilderSearchesOnlyWrittenBytes() {
        ByteBuilder builder = new ByteBuilder(16);
        builder.append("ab".getBytes());
        // Capacity 16 leaves unused slots beyond the two written bytes; finding no 0 shows that
        // searches stop at the written length.
        assertEquals(-1, builder.indexOf((byte) 0));
        assertEquals(-1, builder.lastIndexOf((byte) 0));
        builder.append("xyz".getBytes());
        builder.truncate(2);
        // After truncate(2) only "ab" counts, so the 'y' still held in storage is not found.
        assertEquals(-1, builder.indexOf((byte) 'y'));
    }

    @Test
    void splitterAndTokenizerRules() {
        ByteBuffer message = new ByteBuffer("pre\r\n--b\r\none\r\n--b\r\n".getBytes());
        // With the flag true the delimiter is dropped, and the trailing delimiter yields a final
        // empty part; the four-argument form instead keeps each delimiter at the end of its part.
        assertEquals(List.of("pre", "one", ""), split(new BufferSplitter(message, "\r\n--b\r\n".getBytes(), true)));
        assertEquals(List.of("pre\r\n--b\r\n", "one\r\n--b\r\n", ""),
            split(new BufferSplitter(message, "\r\n--b\r\n".getBytes(), true, true)));
        // With the flag false each delimiter byte splits on its own, so " ;" between "b" and "c"
        // yields an empty part.
        assertEquals(List.of("a", "b", "", "c"), split(new BufferSplitter(new ByteBuffer("a;b ;c".getBytes()), "; ".getBytes(), false)));
        assertEquals(List.of("whole"), split(new BufferSplitter(new ByteBuffer("whole".getBytes()), new byte[0], true)));

        ByteBufferTokenizer tokens = new ByteBufferTokenizer(new ByteBuffer("text/plain; charset=x".getBytes()), ";".getBytes());
        assertEquals("text/plain", tokens.nextToken().toString());
        assertEquals(" charset=x", tokens.nextToken().toString());
        assertFalse(tokens.hasMoreElements());
        assertThrows(java.util.NoSuchElementException.class, tokens::nextToken);
    }
}
