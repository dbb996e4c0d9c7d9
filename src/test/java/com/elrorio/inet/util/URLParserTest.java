/*
 * Checks that URLParser splits a URL string into protocol, host, port, path and query and rebuilds
 * the same string, and that absent parts come back as port -1, an empty path and a null query.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import org.junit.jupiter.api.Test;

class URLParserTest {

    @Test
    void splitsUrl() throws Exception {
        URLParser p = new URLParser("http://example.com:8080/a/b.html?x=1&y=2");
        assertEquals("http", p.getProtocol());
        assertEquals("example.com", p.getHost());
        assertEquals(8080, p.getPort());
        assertEquals("/a/b.html", p.getPath());
        assertEquals("x=1&y=2", p.getQuery());
        assertEquals("http://example.com:8080/a/b.html?x=1&y=2", p.getURLString());
    }

    @Test
    void absentPartsAndBadUrls() throws Exception {
        URLParser p = new URLParser("https://example.com");
        assertEquals(-1, p.getPort());
        assertEquals("", p.getPath());
        assertNull(p.getQuery());
        // A string with no protocol prefix is expected to be rejected as malformed rather than
        // read as a host.
        assertThrows(MalformedURLException.class, () -> new URLParser("example.com/x"));
    }
}
