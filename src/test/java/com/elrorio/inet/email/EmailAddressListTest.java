/*
 * Checks that EmailAddressList splits a header-style list into EmailAddress values, and that each
 * value yields its address, display name and domain. Commas and semicolons both separate entries,
 * but not inside double quotes, where even an '@' stays part of the name. Single addresses are
 * also parsed in name-and-angle form, bare angle form and with no '@' at all.
 */
package com.elrorio.inet.email;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class EmailAddressListTest {

    @Test
    void splitsListWithQuotedNames() {
        List<?> list = Collections.list(new EmailAddressList(
                "\"Roe, Jane\" <jane@example.org>, john@example.com (John Doe);"
                + " \"x@home, office\" <x@example.net>,plain@example.com").getEmailAddresses());
        // Four entries: the comma in the first quoted name and the comma and '@' in the third do
        // not split.
        assertEquals(4, list.size());
        String[][] expected = {
            {"jane@example.org", "Roe, Jane", "example.org"},
            {"john@example.com", "John Doe", "example.com"},
            {"x@example.net", "x@home, office", "example.net"},
            {"plain@example.com", null, "example.com"}};
        for (int i = 0; i < expected.length; i++) {
            EmailAddress a = (EmailAddress) list.get(i);
            assertEquals(expected[i][0], a.getEmail());
            assertEquals(expected[i][1], a.getName());
            assertEquals(expected[i][2], a.getDomain());
        }
        // An address given with a parenthesised name keeps that form in toString.
        assertEquals("john@example.com (John Doe)", list.get(1).toString());
    }

    @Test
    void addressForms() {
        EmailAddress bare = new EmailAddress("Jane Roe <jane@example.org>");
        assertEquals("Jane Roe", bare.getName());
        assertEquals("jane@example.org", bare.getEmail());
        EmailAddress angle = new EmailAddress("<jane@example.org>");
        // Angle brackets with no name before them leave the name null.
        assertNull(angle.getName());
        assertEquals("jane@example.org", angle.getEmail());
        // With no '@' there is no domain.
        assertNull(new EmailAddress("nobody").getDomain());
    }
}
