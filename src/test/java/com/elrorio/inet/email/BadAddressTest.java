/*
 * Checks how EmailAddressList treats a list with a stray word before a real address, and how an
 * InvalidEmailException builds its message from an error code or takes a given message with a
 * cause.
 */
package com.elrorio.inet.email;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inspect.InvalidEmailException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class BadAddressTest {

    @Test
    void badAddressInListAndItsException() {
        // a separator before any '@' does not end an address
        List<?> list = Collections.list(new EmailAddressList("undisclosed; Joe <joe@bad.example>").getEmailAddresses());
        // The semicolon does not split the text, so the whole input is one entry.
        assertEquals(1, list.size());
        String bad = list.get(0).toString();

        InvalidEmailException byCode = new InvalidEmailException(bad, InvalidEmailException.INVALID_DOMAIN_ERROR);
        // Built from an error code, the message is expected to end with the domain part of the
        // address.
        assertTrue(byCode.getMessage().endsWith("bad.example"), byCode.getMessage());
        InvalidEmailException byCause = new InvalidEmailException("lookup failed", bad, new IOException("x"));
        // Given an explicit message and a cause, the message is kept unchanged.
        assertEquals("lookup failed", byCause.getMessage());
    }
}
