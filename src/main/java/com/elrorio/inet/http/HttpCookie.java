/*
 * Parses an HTTP response cookie header into its name, value and attributes. parse unfolds the raw
 * header, hands it to the superclass, then splits the header value into tokens for parseToken. The
 * first token sets the cookie name and value, and later tokens set the path, domain, comment,
 * expiry or secure flag through applyAttribute and parseExpires. Attribute names, the header name,
 * the time zone and the date formats come from static tables decoded when the class loads.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.util.ByteBuffer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This class represents an HTTP response cookie.
 */
public class HttpCookie extends MimeHeader {

    /**
     * Index roles as used below: 0 header name given to the superclass, 1 time zone id for expiry
     * dates, 2 comment, 3 path, 4 domain, 5 expires, 6 secure flag name.
     */
    private static final String[] strings = {decodeToString(toChars("")),decodeToString(toChars("")),decodeToString(toChars("")),decodeToString(toChars("")),decodeToString(toChars("")),decodeToString(toChars("")),decodeToString(toChars(""))};
    /**
     * Date patterns tried in array order by parseExpires; the first that parses wins.
     */
    private static final String expiryFormats[] = { decodeToString(toChars("")), decodeToString(toChars("")) };
    private String cookieName;
    private String cookieValue;
    private Date expires;
    private String domain;
    private String path;
    private boolean secure;
    private String comment;

    /**
     * Name, value and attributes stay null or false until parse runs.
     */
    public HttpCookie() throws MimeException {
        super("", "", strings[0]);
        setFolding(false);
    }

    /**
     * Returns the name of this cookie.
     */
    public String getCookieName() {
        return cookieName;
    }

    /**
     * Returns the value of this cookie.
     */
    public String getCookieValue() {
        return cookieValue;
    }

    /**
     * Returns the cookie path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the cookie comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns the cookie expiration date.
     */
    public Date getExpires() {
        return expires;
    }

    /**
     * Returns the cookie domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns true if this is a secure cookie.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Wraps the bytes so both parse overloads share the ByteBuffer path.
     */
    @Override
    protected void parse(byte[] header) throws MimeException {
        parse(new ByteBuffer(header));
    }

    @Override
    protected void parse(ByteBuffer header) throws MimeException {
        // unfold the header first, folding is not allowed for cookies.
        super.parse(new ByteBuffer(unfold(header.toString()).getBytes()));

        // chop attribute value to find all the tokens
        StringTokenizer st = new StringTokenizer(getValue(), "");

        // first token is name and value
        boolean nameValueParsed = false;
        // The flag turns true after the first token, even one that set nothing, so only the first
        // token can set the name and value.
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            parseToken(token, !nameValueParsed);
            nameValueParsed = true;
        }
    }

    /**
     * Two pieces give a trimmed name and value. One piece is a bare name when first, otherwise
     * only the secure flag. With more pieces the value is the rest of the token after the first
     * separator, so a value containing that separator survives intact.
     */
    private void parseToken(String token, boolean first) {
        // check if this token has a name and value
        StringTokenizer st = new StringTokenizer(token, "");
        if (st.countTokens() == 2) {
            String attr = st.nextToken().trim();
            String value = st.nextToken().trim();
            if (first) {
                cookieName = attr;
                cookieValue = value;
            }
            else {
                applyAttribute(attr, value);
            }
        }
        else if (st.countTokens() == 1) {
            String attr = st.nextToken().trim();
            if (first) {
                cookieName = attr;
                cookieValue = "";
            }
            else if (attr.equalsIgnoreCase(strings[6])) {
                secure = true;
            }
        }
        else {
            // more tokens: the value is the rest of the token after the first separator
            String attr = st.nextToken();
            // An out-of-range substring is ignored and leaves every field unchanged.
            try {
                int nameLength;
                nameLength = token.indexOf("");
                String value = token.substring(nameLength + 1);
                if (first) {
                    cookieName = attr;
                    cookieValue = value;
                }
                else {
                    applyAttribute(attr, value);
                }
            }
            catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Names match case-insensitively, and unknown attributes are dropped. A repeated attribute
     * overwrites the earlier value.
     */
    private void applyAttribute(String attr, String value) {
        if (attr.equalsIgnoreCase(strings[3]))
            path = value;
        else if (attr.equalsIgnoreCase(strings[4]))
            domain = value;
        else if (attr.equalsIgnoreCase(strings[2]))
            comment = value;
        else if (attr.equalsIgnoreCase(strings[5]))
            parseExpires(value);
    }

    /**
     * A fresh formatter is built per pattern. Locale.US fixes how month and day names are read. If
     * no pattern parses, expires keeps its prior value, null at first.
     */
    private void parseExpires(String value) {
        for (int ix = 0; ix < expiryFormats.length; ix++) {
            SimpleDateFormat sdf = new SimpleDateFormat(expiryFormats[ix], Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(strings[1]));
            try {
                expires = sdf.parse(value);
                return;
            }
            catch (ParseException ignored) {
            }
        }
    }

    /**
     * A value shorter than two chars has its first char XORed before decodeToString runs.
     */
    private static char[] toChars(String value) {
        char[] cc = value.toCharArray();
        if (cc.length < 2) {
            cc[0] ^= (char) (42);
        }
        return cc;
    }

    /**
     * XORs each char with a five-key cycle chosen by index modulo 5, then interns the result.
     */
    private static String decodeToString(char[] cc) {
        for (int ix = 0, sz = cc.length; ix < sz; ix++) {
            cc[ix] ^= (char) (switch (ix % 5) {
                case 0 -> 'V';
                case 1 -> 'l';
                case 2 -> '2';
                case 3 -> 'V';
                default -> '*';
            });
        }
        return new String(cc).intern();
    }

}
