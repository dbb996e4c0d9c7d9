/*
 * Splits a string of email addresses into EmailAddress objects, kept in input order. The
 * constructor runs one left-to-right scan that fills the vector, and getEmailAddresses enumerates
 * it. A comma or semicolon splits entries only after an '@' and while no quote or parenthesis is
 * left open, so a quoted name containing a comma stays whole.
 */
package com.elrorio.inet.email;

import java.util.Enumeration;
import java.util.Vector;

public class EmailAddressList {

    private static final char atChar = '@';
    private static final char closeParenChar = ')';
    private static final char commaChar = ',';
    private static final char openParenChar = '(';
    private static final char quoteChar = '\"';
    private static final char semicolonChar = ';';
    /**
     * EmailAddress entries in the order their text appeared; empty for null or blank input.
     */
    private Vector addresses;

    public EmailAddressList(String s) {
        addresses = new Vector();
        if (s != null) {
            parseAddresses(s);
        }
    }

    public Enumeration getEmailAddresses() {
        return addresses.elements();
    }

    private void parseAddresses(String s) {
        char[] chars = s.toCharArray();
        boolean openParen = false;
        boolean closeParen = false;
        boolean openQuote = false;
        boolean closeQuote = false;
        // Serves as a flag: '\0' means no '@' since the last split, any other value means one was
        // seen.
        char atSeen = '\0';
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            switch (ch) {
                case quoteChar:
                    if (!openQuote) {
                        openQuote = true;
                    } else {
                        closeQuote = true;
                    }
                    buffer.append(ch);
                    break;

                case openParenChar:
                    openParen = true;
                    buffer.append(ch);
                    break;

                case closeParenChar:
                    closeParen = true;
                    buffer.append(ch);
                    break;

                case commaChar:
                case semicolonChar:
                    // A separator ends the address once an '@' was seen, unless it lies inside an unclosed quote or parenthesis
                    if (atSeen != '\0' && (!openQuote || closeQuote) && (!openParen || closeParen)) {
                        addresses.addElement(new EmailAddress(buffer.toString().trim()));
                        openParen = false;
                        closeParen = false;
                        openQuote = false;
                        closeQuote = false;
                        atSeen = '\0';
                        buffer = new StringBuffer();
                    } else {
                        buffer.append(ch);
                    }
                    break;

                case atChar:
                    // Falling through keeps the '@' in the address text.
                    atSeen = '\001';
                    // fall through

                default:
                    buffer.append(ch);
                    break;
            }
        }

        String lastAddress = buffer.toString().trim();
        if (lastAddress.length() > 0) {
            addresses.addElement(new EmailAddress(lastAddress));
        }
    }
}
