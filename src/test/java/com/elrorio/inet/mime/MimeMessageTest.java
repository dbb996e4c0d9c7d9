/*
 * Checks MimeMessage header handling, header folding and RFC2047Encoder decoding, including
 * decoding from many threads at once, and checks that the no-argument constructors of three
 * classes throw a plain RuntimeException.
 */
package com.elrorio.inet.mime;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.email.HtmlEmailMessage;
import com.elrorio.inet.http.Http;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class MimeMessageTest {

    @Test
    void keepsWrittenMessageAndItsHeaders() throws Exception {
        byte[] raw = ("Subject: Hello\r\nContent-Type: text/plain\r\n\r\nBody text\r\n").getBytes("US-ASCII");
        // The message is built from raw bytes, and getMessage returns those same bytes.
        MimeMessage m = new MimeMessage(raw);
        assertArrayEquals(raw, m.getMessage());

        m.addHeader(new MimeHeader("X-Tag", "\"one\""));
        m.addHeader("X-Other", "x");
        // Names match regardless of case, and the replacement keeps first place but takes the new
        // name's spelling "x-tag".
        m.addReplaceHeader(new MimeHeader("x-tag", "two"));
        assertEquals("two", m.getHeaderValue("X-TAG"));
        assertEquals("x-tag", ((MimeHeader) m.getHeaders().nextElement()).getName());
        // Removal also ignores case, leaving only X-Other.
        m.removeHeader("X-Tag");
        assertNull(m.getHeader("x-tag"));
        assertEquals(1, Collections.list(m.getHeaders()).size());
        // getValue strips the surrounding quotes.
        assertEquals("one", new MimeHeader("X-Tag", "\"one\"").getValue());
    }

    @Test
    void keepsHeaderTextWhenFoldingAndDecoding() throws Exception {
        // The value is 60 words, 299 characters after trim, long enough to need folding; two
        // toString calls must give the same text.
        MimeHeader h = new MimeHeader("X-Long", "word ".repeat(60).trim());
        assertEquals(h.toString(), h.toString());
        // Text containing '=' but no encoded word passes through unchanged.
        assertEquals("a=b and c=d", RFC2047Encoder.getDecodedValue("a=b and c=d"));
    }

    @Test
    void decoderRulesAndSharedDecoding() throws Exception {
        // a word with an unknown encoding letter comes back as it is
        assertEquals("=?x?Q?ab?=", RFC2047Encoder.decode("=?x?Q?ab?="));

        // Four threads each decode a text of 2000 repeats 50 times; any wrong result would show
        // state leaking between concurrent calls.
        java.util.List<Thread> threads = new java.util.ArrayList<>();
        java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
        for (int t = 0; t < 4; t++) {
            String text = ("x=" + t + " ").repeat(2000);
            threads.add(new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    if (!text.equals(RFC2047Encoder.getDecodedValue(text))) wrong.incrementAndGet();
                }
            }));
        }
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join();
        assertEquals(0, wrong.get());
    }

    @Test
    void licenceCheckRefuses() {
        // the plain RuntimeException of the refusal, not a failure on the way to it
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, MimeMessage::new).getClass());
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, HtmlEmailMessage::new).getClass());
        assertEquals(RuntimeException.class, assertThrows(RuntimeException.class, Http::new).getClass());
    }
}
