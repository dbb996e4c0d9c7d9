/*
 * HttpRequest builds the bytes of an HTTP request on top of MimeMessage. It holds a method, a
 * target URL, optional proxy settings and credentials, cookies and an ordered list of
 * HttpParameter objects, and turns them into headers, a request line and an encoded body. The URL
 * and proxy-host setters recompute a host header through getTargetUrl and updateHostHeader, so
 * that header follows the latest values. getRequestLine picks one of three line forms by comparing
 * the method with entries of the static strings table, and two of those forms append the
 * parameters to the URL. For one method, getMessage moves the parameters into the body, sets a
 * length header and then renders through MimeMessage. All fixed header names and texts come from
 * strings, and the per-byte output of urlEncode comes from escapeTable; the static initializer
 * fills both before any instance exists.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents an HTTP request.  It is used to construct an
 * HTTP request before it is sent to an HTTP server.
 */
public class HttpRequest extends MimeMessage implements Serializable {
    private static final byte CR = '\r';
    private static final byte LF = '\n';
    /**
     * These are parameters that will be sent to the server.  This list
     * contains objects of class HttpParameter
     */
    private Vector parameters = new Vector();

    /**
     * The HTTP request method.
     * @see #setMethod
     * @see #getMethod
     */
    private String method = strings[5];
    /**
     * The URL the request will be sent to.
     * @see #setURL
     * @see #getURL
     */
    private String url;
    /**
     * Is set when going trough a proxy.
     */
    private int proxyPort;
    /**
     * Set when going trough a proxy.
     */
    private String proxyHost;
    /**
     * When this is null, addProxyAuthorization adds nothing. setProxyLogin sets it together with
     * proxyPassword under the instance lock, and nothing else in this class clears it.
     */
    private String proxyUsername;
    /**
     * Joined with the user name, Base64-encoded and written into a header on every getMessage call
     * made while a proxy host is set. No getter returns it.
     */
    private String proxyPassword;
    /**
     * Appended after strings[21] as the final piece of every request line that getRequestLine
     * builds. setHttpVersion replaces it as given, without any check.
     */
    private String httpVersion = strings[2];
    /**
     * Use UTF-8 encoding when encoding QueryString
     */
    private boolean utf8 = true;

    /**
     * Has 256 entries indexed by byte value, 0 to 255, and the static initializer fills them.
     * urlEncode appends one entry for each byte it has to escape. The field is package-private and
     * not final, so code elsewhere in the package can read it or replace single entries.
     */
    static final String[] escapeTable;

    public static boolean branchFlag;

    /**
     * Has 26 entries filled by the static initializer. The code uses them as method names, header
     * names, header values and request-line pieces. Every use refers to an entry only by its
     * index, so each index in the methods below must match the slot the initializer fills.
     */
    private static final String[] strings;

    /**
     * Create a new HttpRequest. You need to specify the URL of the request
     *
     */
    public HttpRequest(String url) throws HttpException {
        // Uses strings[5] as the method, which is the same value the method field starts with.
        this(url, strings[5]);
    }

    /**
     * Builds a request for the given URL and method. A MalformedURLException or MimeException
     * raised while the URL and the headers are handled is wrapped in HttpException, with the
     * original kept as its cause.
     */
    public HttpRequest(String url, String method)
            throws HttpException {
        // Upper-casing lets callers pass the method in any letter case, because later code
        // compares it with exact equals. A null method throws NullPointerException here, before
        // any URL handling.
        this.method = method.toUpperCase();
        try {
            // setURL discards its own parse and header errors, so this call alone never rejects a
            // bad URL.
            this.setURL(url);
            // Sets the strings[3] header to strings[4] through the replacing form, so that a later
            // call with the same name goes through the replacing path instead of adding a second
            // one.
            this.addReplaceHeader(strings[3], strings[4]);
            // The parser object is built only for its side effect and then dropped. A URL that
            // fails to parse raises an exception here and reaches the handlers below, whereas
            // setURL ignored that same failure.
            new URLParser(url);
            // Runs again outside setURL's discarding handler, so that a failure to build the host
            // header is reported to the caller as HttpException.
            this.updateHostHeader();
        } catch (MalformedURLException e) {
            throw new HttpException(e.getMessage(), e);
        } catch (MimeException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Takes the instance lock so that the field change and the host-header update happen together
     * with respect to the other synchronized setters. Any exception from updateHostHeader is
     * discarded, which leaves the previous host header in place, because the failing steps come
     * before the header is replaced.
     */
    public void setProxyHost(String host) {
        synchronized (this) {
            this.proxyHost = host;
            try {
                // With a proxy set, the host header is derived from getTargetUrl, and getTargetUrl
                // may replace the start of the URL.
                this.updateHostHeader();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Which proxy server do we connect to (if any)
     */
    public String getProxyHost() {
        // A null result means the request line and headers are built for a direct connection.
        return this.proxyHost;
    }

    /**
     * The port is only stored for callers. Neither the host header, the request line nor any other
     * header built in this class reads it.
     */
    public void setProxyPort(int port) {
        this.proxyPort = port;
    }

    /**
     * Which proxy port do we connect to (if any)
     */
    public int getProxyPort() {
        // Returns 0 until a port is set, since the field is an int with no initializer.
        return this.proxyPort;
    }

    /**
     * The user name used for proxy authentication
     */
    public String getProxyUsername() {
        // The password is kept private and has no matching getter.
        return this.proxyUsername;
    }

    /**
     * Specific login for a proxy client
     */
    public void setProxyLogin(String username, String password) {
        // Both fields change under one lock, so another block synchronized on this instance sees
        // either both old values or both new ones. Either value may be null, and a null user name
        // turns off proxy authorization in getMessage.
        synchronized (this) {
            this.proxyUsername = username;
            this.proxyPassword = password;
        }
    }

    /**
     * Maps each cookie name to its value. Because this is a Hashtable, names and values must be
     * non-null and a repeated name keeps only its last value. The header order follows the table's
     * enumeration order, not the order in which cookies were added.
     */
    private Hashtable cookies = new Hashtable();

    /**
     * Each call rebuilds the whole strings[7] header from every stored cookie instead of
     * appending, so the header always reflects the full map. Any failure while building the header
     * is printed and swallowed, and the new cookie then stays in the map without the header being
     * updated.
     */
    public void addCookie(String name, String value) {
        // Hashtable.put throws NullPointerException for a null name or value, and this happens
        // before the try block, so that exception does reach the caller.
        this.cookies.put(name, value);
        try {
            MimeHeader header = new MimeHeader();
            header.setName(strings[7]);
            // The enumeration walks the live table. Adding cookies from another thread while this
            // loop runs can change what ends up in the header.
            Enumeration enu = this.cookies.keys();
            StringBuffer headerValue = new StringBuffer();
            while (enu.hasMoreElements()) {
                String key = (String) enu.nextElement();
                String val = (String) this.cookies.get(key);
                headerValue.append(key);
                headerValue.append("");
                headerValue.append(val);
                // The check runs after the current pair has been written, so strings[6] goes only
                // between pairs. For example, three cookies give two separators and none at the
                // end.
                if (enu.hasMoreElements())
                    headerValue.append(strings[6]);
            }
            header.setValue(headerValue.toString());
            // Replacing, rather than adding, keeps exactly one combined cookie header on the
            // message.
            this.addReplaceHeader(header);
        } catch (Exception e) {
            // Errors are only printed, so addCookie never signals a header failure to its caller.
            e.printStackTrace();
        }
    }

    @Override
    public void addHeader(MimeHeader header) {
        // This override and the three below it all switch folding off before handing the header to
        // MimeMessage, so no add or replace path in this class keeps a header with folding on.
        header.setFolding(false);
        super.addHeader(header);
    }

    @Override
    public void addHeader(String name, String value)
            throws MimeException {
        // The header is built here instead of calling the superclass form that takes a name and a
        // value, so folding can be switched off before the superclass stores it.
        MimeHeader header = new MimeHeader(name, value);
        header.setFolding(false);
        super.addHeader(header);
    }

    @Override
    public void addReplaceHeader(MimeHeader header) {
        // The caller's header object itself is changed, so its folding flag stays off even if the
        // caller reuses it later.
        header.setFolding(false);
        super.addReplaceHeader(header);
    }

    @Override
    public void addReplaceHeader(String name, String value)
            throws MimeException {
        // Same pattern as the two-argument addHeader, with MimeException from building the header
        // left to propagate.
        MimeHeader h = new MimeHeader(name, value);
        h.setFolding(false);
        super.addReplaceHeader(h);
    }

    /**
     * Adds an HttpParameter to the list of variables to send to the server
     */
    public void addParameter(HttpParameter parameter) {
        // Appends with no name check, so each duplicate is kept and sent in order.
        this.parameters.add(parameter);
    }

    /**
     * Adds an HttpParameter to the list of variables to send to the server.
     * If a parameter with the same name already exists, it is replaced. Else
     * it is added.
     */
    public void addReplaceParameter(HttpParameter parameter) {
        // Names are compared with String.equals, so matching is case-sensitive.
        String pName = parameter.getName();
        boolean found = false;
        // The loop does not stop at the first match. Every entry with the same name is replaced by
        // the same new object. For example, names [a, b, a] plus a new a give [a', b, a'], so
        // duplicates made with addParameter collapse to one value but keep their positions.
        for (int i = 0; i < this.parameters.size(); i++) {
            HttpParameter param = (HttpParameter) parameters.get(i);
            if (param.getName().equals(pName)) {
                this.parameters.set(i, parameter);
                found = true;
            }
        }

        // The parameter is appended at the end only when no existing entry matched, and then it
        // takes the last position in the request.
        if (!found)
            this.addParameter(parameter);
    }

    public void addReplaceParameter(String name, String value) {
        // Wraps the pair in a new HttpParameter and runs it through the same replace-by-name loop.
        this.addReplaceParameter(new HttpParameter(name, value));
    }

    /**
     * Add a parameter to this HttpRequest
     *
     * @param name     The name of the parameter
     * @param variable The value of the parameter
     */
    public void addParameter(String name, String variable) {
        // The variable argument becomes the parameter's value. Unlike addReplaceParameter, this
        // does no lookup, so a repeated name is sent twice.
        this.addParameter(new HttpParameter(name, variable));
    }

    /**
     * This clears all the parameters so they can be reset to new values
     */
    public void clearParameters() {
        // Only the list is emptied. Headers that an earlier getMessage derived from the
        // parameters, such as the strings[15] length header, stay on the message until the next
        // getMessage recomputes them.
        parameters.clear();
    }

    public void clearCookies() {
        // Only the map is emptied. The strings[7] header that addCookie built stays on the message
        // until the next addCookie rebuilds it from the new map contents.
        this.cookies.clear();
    }

    public Enumeration getParameters() {
        // The enumeration is backed by the live list and is not a snapshot, so adding or clearing
        // parameters while a caller iterates can affect what it sees.
        return this.parameters.elements();
    }

    /**
     * This adds basic authentication credentials to the request so that the
     * server knows who is making the request.
     */
    public void setBasicAuthentication(String username, String password) throws HttpException {
        // Runs under the instance lock. It joins the user name and password with a colon,
        // Base64-encodes the bytes, and stores strings[9] followed by the encoded text as the
        // strings[8] header, replacing any earlier one.
        synchronized (this) {
            try {
                // A null user name or password becomes the text null through string concatenation,
                // so no exception is raised for it.
                String credentials = username + ':' + password;
                Base64 base64 = new Base64();
                // getBytes without a charset uses the platform default encoding, so credentials
                // containing non-ASCII characters can encode to different bytes on different
                // platforms.
                MimeHeader header = new MimeHeader(strings[8], strings[9] + new String(base64.encode(credentials.getBytes())));
                this.addReplaceHeader(header);
            } catch (MimeException e) {
                // A MimeException from building the header is rethrown as HttpException with the
                // same message and the original as its cause.
                throw new HttpException(e.getMessage(), e);
            }
        }
    }

    /**
     * This sets the user agent - the program that is making the request
     */
    public void setUserAgent(String agent) throws HttpException {
        try {
            // Replaces the strings[18] header, which is the same name that getUserAgent reads
            // back.
            this.addReplaceHeader(new MimeHeader(strings[18], agent));
        } catch (MimeException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }


    /**
     * This returns the user agent - the program that is making the request
     */
    public String getUserAgent() {
        // getUserAgent returns null when no strings[18] header has been set, instead of failing.
        MimeHeader header = this.getHeader(strings[18]);
        return header != null ? header.getValue() : null;
    }

    /**
     * Set the HTTP method
     */
    public void setMethod(String method) {
        // A null method is ignored and the previous method stays. Any other value is stored
        // upper-cased, so later equals comparisons with table entries do not depend on the
        // caller's letter case.
        if (method != null) {
            synchronized (this) {
                this.method = method.toUpperCase();
            }
        }
    }


    /**
     * Get the HTTP method
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * Set the URL this HttpRequest is refering to
     */
    public void setURL(String url) {
        // The whole update runs under the instance lock, and both steps discard their exceptions.
        // Any string, even one that cannot be parsed, is therefore accepted and stored.
        synchronized (this) {
            try {
                // Parses the URL and reads its query, then drops both the result and any
                // exception, so the stored value never depends on this step.
                new URLParser(url).getQuery();
            } catch (Exception e) {
            }
            // The URL is stored even when parsing failed. The failure can then surface later, when
            // getRequestLine or updateHostHeader parse it again and throw.
            this.url = url;
            try {
                // Keeps the host header in step with the new URL. If this step fails, the old host
                // header stays.
                this.updateHostHeader();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get the URL this HttpRequest is refering to
     */
    public String getURL() {
        // Returns the URL exactly as set. The host header and two of the request-line branches use
        // getTargetUrl instead, which can differ when a proxy is set.
        return this.url;
    }

    /**
     * Without a proxy host, returns the stored URL unchanged. With one, parses the URL, and if its
     * protocol equals strings[0] ignoring case, replaces the first eight characters of the parsed
     * URL string with strings[1]. URLs with any other protocol are returned unchanged.
     */
    private String getTargetUrl() {
        String tUrl = this.getProxyHost();
        if (tUrl == null) {
            tUrl = this.url;
        } else {
            URLParser p = null;
            try {
                p = new URLParser(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // substring(8) removes exactly eight characters from the start of the parsed URL
            // string before strings[1] is put in front. A URL string shorter than eight characters
            // would throw StringIndexOutOfBoundsException here.
            tUrl = p.getProtocol().equalsIgnoreCase(strings[0]) ? strings[1] + p.getURLString().substring(8) : url;
        }
        return tUrl;
    }

    /**
     * Sets the strings[25] header from the host of getTargetUrl, so with a proxy the value follows
     * the rewritten URL rather than the stored one.
     */
    private void updateHostHeader()
            throws MalformedURLException, MimeException {
        URLParser p = new URLParser(this.getTargetUrl());
        // Only a parsed port equal to 80 leaves the port out. Whatever getPort returns in any
        // other case, such as 8080, is written after the host.
        if (p.getPort() == 80)
            this.addReplaceHeader(strings[25], p.getHost());
        else
            this.addReplaceHeader(strings[25],
                    p.getHost()
                            + ""
                            + p.getPort());
    }


    /**
     * This is the request line sent to the HTTP server
     */
    protected String getRequestLine()
            throws MalformedURLException {
        // The request line is collected in sb by one of three branches, chosen by comparing the
        // method with strings[5], strings[13] and strings[23]. Each branch writes a prefix from
        // the table, then either the full URL string when a proxy host is set or the path and
        // query otherwise. A method that matches none gets only the closing version part.
        StringBuffer sb = new StringBuffer();
        // For strings[5], the parameters are appended to the target URL before it is parsed, so
        // they end up inside the query that is written into the line.
        if (this.getMethod().equals(strings[5])) {
            // append the encoded parameter names and values to the target URL
            String tUrl = this.getTargetUrl();
            // Starts from getTargetUrl, so when a proxy is set the possibly rewritten URL is the
            // one extended with parameters.
            StringBuffer sb2 = new StringBuffer(tUrl);
            Enumeration enu = this.parameters.elements();
            if (enu.hasMoreElements()) {
                if (this.url.indexOf("") == -1)
                    sb2.append("");
                else
                    sb2.append("");
            }

            // Parameters marked as encoded are copied unchanged. All others pass through
            // urlEncode, for both the name and the value.
            while (enu.hasMoreElements()) {
                HttpParameter param = (HttpParameter) enu.nextElement();
                String name;
                if (param.isEncoded())
                    name = param.getName();
                else
                    name = this.urlEncode(param.getName());
                sb2.append(name);
                sb2.append("");
                // A null value appends nothing for the value part, so only the name portion of
                // that parameter is written.
                if (param.getValue() != null) {
                    String value;
                    if (param.isEncoded())
                        value = param.getValue();
                    else
                        value = this.urlEncode(param.getValue());
                    sb2.append(value);
                }
                // hasMoreElements is checked after the current parameter, so the separator goes
                // only between parameters, never after the last one.
                if ((enu.hasMoreElements()))
                    sb2.append("");
            }
            // The assembled string is parsed again so that the path and the query can be taken
            // apart. If it cannot be parsed, the MalformedURLException reaches the caller of
            // getRequestLine.
            URLParser p = new URLParser(sb2.toString());
            sb.append(strings[19]);

            String path;
            // Through a proxy, the whole URL string is written. For a direct connection, only the
            // path and the query are written, a form that suits a server reached without a proxy.
            if (this.getProxyHost() != null) {
                sb.append(p.getURLString());
            } else {
                path = p.getPath();
                if (!path.startsWith(""))
                    sb.append("");
                sb.append(p.getPath());
                // A null query from the parser means nothing after the path is appended.
                String query = p.getQuery();
                if (query != null) {
                    sb.append("");
                    sb.append(query);
                }
            }
        } else if (getMethod().equals(strings[13])) {
            // This branch starts from getURL rather than getTargetUrl, so through a proxy the
            // stored, unrewritten URL is written. It adds no parameters, because getMessage puts
            // them in the body for this method.
            StringBuffer sb2 = new StringBuffer(this.getURL());
            URLParser p = new URLParser(sb2.toString());
            // Uses strings[22] as this branch's prefix. After that, the same proxy and direct
            // rules as the other branches apply.
            sb.append(strings[22]);

            String path;
            if (this.getProxyHost() != null) {
                sb.append(p.getURLString());
            } else {
                path = p.getPath();
                if (!path.startsWith(""))
                    sb.append("");

                sb.append(p.getPath());
                String query = p.getQuery();
                if (query != null) {
                    sb.append("");
                    sb.append(query);
                }
            }
        } else if (getMethod().equals(strings[23])) {
            // Same construction as the strings[5] branch, but with strings[20] as the prefix.
            // Because the two copies are separate, a change to how parameters are appended has to
            // be made in both.
            String tUrl = this.getTargetUrl();
            StringBuffer sb2 = new StringBuffer(tUrl);
            Enumeration enu = this.parameters.elements();
            if (enu.hasMoreElements()) {
                if (this.url.indexOf("") == -1)
                    sb2.append("");
                else
                    sb2.append("");
            }

            // Same rule as before: parameters marked as encoded are written unchanged, and all
            // others go through urlEncode.
            while (enu.hasMoreElements()) {
                HttpParameter param = (HttpParameter) enu.nextElement();
                String name;
                if (param.isEncoded())
                    name = param.getName();
                else
                    name = this.urlEncode(param.getName());

                sb2.append(name);
                sb2.append("");
                if (param.getValue() != null) {
                    String value;
                    if (param.isEncoded())
                        value = param.getValue();
                    else
                        value = this.urlEncode(param.getValue());
                    sb2.append(value);
                }
                if ((enu.hasMoreElements()))
                    sb2.append("");
            }
            // The extended URL is parsed here as in the first branch, and a parse failure
            // propagates the same way.
            URLParser p = new URLParser(sb2.toString());
            sb.append(strings[20]);

            String path;
            if (this.getProxyHost() != null) {
                sb.append(p.getURLString());
            } else {
                path = p.getPath();
                if (!path.startsWith(""))
                    sb.append("");
                sb.append(p.getPath());
                String query = p.getQuery();
                if (query != null) {
                    sb.append("");
                    sb.append(query);
                }
            }
        }
        // Every path through the method, including a method that matches no branch, ends with
        // strings[21] followed by httpVersion.
        sb.append(strings[21] + httpVersion);
        return sb.toString();
    }

    /**
     * This is the encoded parameter data sent to the HTTP server in the
     * request body
     */
    protected String getRequestData() throws HttpException {
        // Produces the parameter text used as the body in getMessage. Unlike getRequestLine, it
        // never checks isEncoded, so every name and value passes through urlEncode.
        StringBuffer sb = new StringBuffer();
        // The lock guards the read against the synchronized setters. addParameter and
        // clearParameters do not take it and rely only on Vector's own per-call locking.
        synchronized (this) {
            try {
                Enumeration enu = this.parameters.elements();
                // With an empty list nothing is written and the result is an empty string, which
                // getMessage treats as having no body to set.
                if (enu.hasMoreElements()) {
                    // Only when the method equals strings[5] is an extra leading text written
                    // before the first parameter.
                    if (method.equals(strings[5]))
                        sb.append("");

                    while (enu.hasMoreElements()) {
                        HttpParameter param = (HttpParameter) enu.nextElement();
                        String name = param.getName();
                        name = this.urlEncode(name);
                        sb.append(name);
                        String value = param.getValue();
                        // A null value leaves out both the text that would introduce the value and
                        // the value itself, so only the encoded name is written.
                        if (value != null) {
                            sb.append("");
                            value = this.urlEncode(value);
                            sb.append(value);
                        }
                        // As in the request line, a separator goes only between parameters.
                        if ((enu.hasMoreElements()))
                            sb.append("");
                    }
                }
            } catch (Exception e) {
                // Any exception inside the loop, such as the NullPointerException urlEncode raises
                // for a null name, is wrapped in HttpException.
                throw new HttpException(e.getMessage(), e);
            }

        }
        return sb.toString();
    }

    /**
     * Does nothing when no proxy user name is set. Otherwise it Base64-encodes the user name and
     * password and writes strings[9] followed by the result as the strings[24] header, replacing
     * any earlier one.
     */
    private void addProxyAuthorization()
            throws MimeException {
        if (this.proxyUsername == null)
            return;
        // A null password becomes the text null through string concatenation, so it is not an
        // error.
        String credentials = this.proxyUsername + "" + proxyPassword;

        Base64 base64 = new Base64();
        // As in setBasicAuthentication, getBytes uses the platform default charset before
        // encoding.
        this.addReplaceHeader(strings[24], strings[9] + new String(base64.encode(credentials.getBytes())));
    }

    /**
     * This is some special handling when sending an HTTP request
     */
    @Override
    public byte[] getMessage()
            throws MimeException {
        // The local variable is reused: it first holds the method, and further down it holds the
        // proxy host.
        String sProxyHost = method;
        // For strings[13], the parameters become the body, and a length header is computed from a
        // trial render before the final render is returned.
        if (sProxyHost.equals(strings[13])) {
            try {
                // The body is set only when there is parameter data, so a body a caller set
                // earlier stays when the list is empty.
                String requestData = this.getRequestData();
                if ((requestData != null) && (requestData.length() > 0))
                    this.setBody(requestData);

                // super.getMessage runs here only to measure the result. It runs once more at the
                // end, after the headers below have changed, to produce the bytes that are
                // returned.
                ByteBuffer buf = new ByteBuffer(super.getMessage());
                byte esep[] = {};
                // The body is taken to start right after the first match of esep, so index is that
                // match's position plus esep's length.
                int index = buf.indexOf(esep) + esep.length;
                // The body length is the byte count from index to the end of the rendered buffer,
                // taken from getBuffer's copy.
                long bodyLength = buf.getBuffer(index).toByteArray().length;
                // only the first part with a file body is counted
                for (int i = 0; i < this.parts.size(); i++) {
                    // Each part in the inherited parts list is cast to MimeMessage, so every
                    // element must be of that type or a ClassCastException ends the call.
                    MimeMessage mimepart = (MimeMessage) this.parts.get(i);
                    // The file's length is added and the byte length of strings[16] is subtracted.
                    // For example, a 1000-byte file and a strings[16] of n bytes raise bodyLength
                    // by 1000 minus n.
                    if (mimepart.getBodyAsFile() != null) {
                        bodyLength += mimepart.getBodyAsFile().length()
                                - strings[16].getBytes().length;
                        break;
                    }
                }

                // strings[12] is set to strings[10] only when it is missing, so a value the caller
                // set earlier is kept.
                if (this.getHeader(strings[12]) == null)
                    this.addReplaceHeader(new MimeHeader(strings[12],
                            strings[10]));
                // The length header is always replaced, because bodyLength has just been
                // recomputed from the current body and parts.
                this.addReplaceHeader(new MimeHeader(strings[15],
                        Long.toString(bodyLength)));
            } catch (HttpException e) {
                // getMessage may only throw MimeException, so an HttpException from getRequestData
                // is rewrapped, with the original kept as its cause.
                throw new MimeException(e.getMessage(), e);
            }

        }
        sProxyHost = this.proxyHost;
        // From here on the local holds the proxy host, and its null check decides which of the two
        // strings[17] headers is set.
        if (sProxyHost != null) {
            // Proxy credentials are written again on every call through a proxy. With a proxy host
            // but no user name, only the strings[11] header is added.
            this.addProxyAuthorization();
            // Exactly one of strings[11] and strings[14] is set to strings[17] on each call.
            // Neither branch removes the other header, so one set on an earlier call under
            // different proxy settings stays.
            this.addReplaceHeader(strings[11], strings[17]);
        } else {
            this.addReplaceHeader(strings[14], strings[17]);
        }
        // All headers are now final, so this render is the one the caller receives.
        return super.getMessage();
    }

    public String getHttpVersion() {
        // Returns the version text that getRequestLine appends at the end of the line.
        return this.httpVersion;
    }

    public void setHttpVersion(String httpVersion) {
        // Stored without validation. A null value would appear as the text null in the request
        // line.
        this.httpVersion = httpVersion;
    }

    /**
     * Encodes one name or value for a query string or body. When utf8 is off it delegates to the
     * one-argument URLEncoder.encode, which uses the platform default charset.
     */
    private String urlEncode(String s) {
        if (!utf8)
            return URLEncoder.encode(s);


        // Otherwise the result is built one code point at a time. Letters, digits and the marks -
        // _ . ! ~ * ' ( ) are copied unchanged, a space becomes +, and anything else is written as
        // the escapeTable entries for its UTF-8 bytes.
        StringBuffer dest = new StringBuffer();
        for (int i = 0, len = s.length(); i < len; i++) {
            // codePointAt returns a full supplementary code point when i sits on a high surrogate
            // that is followed by a low one, so c can exceed 0xFFFF.
            int c = s.codePointAt(i);

            if ('A' <= c && c <= 'Z') {
                dest.append((char) c);
            } else if ('a' <= c && c <= 'z') {
                dest.append((char) c);
            } else if ('0' <= c && c <= '9') {
                dest.append((char) c);
            } else if (c == ' ') {
                dest.append('+');
            } else if ((c == '-') || (c == '_') || (c == '.')
                    || (c == '!') || (c == '~') || (c == '*')
                    || (c == '\'') || (c == '(') || (c == ')')) {
                dest.append((char) c);
            } else if (c <= '\u007F') {
                dest.append(escapeTable[c]);
            } else if (c <= '\u07FF') {
                dest.append(escapeTable[0xc0 | c >> 6]);
                dest.append(escapeTable[0x80 | c & 0x3F]);
            } else if (c <= '\uFFFF') {
                dest.append(escapeTable[0xe0 | c >> 12]);
                // Java precedence makes this 0x80 | ((c >> 6) & 0x3F): shifts bind before &, and &
                // binds before |.
                dest.append(escapeTable[0x80 | c >> 6 & 0x3F]);
                dest.append(escapeTable[0x80 | c & 0x3F]);
            } else {
                dest.append(escapeTable[0xf0 | c >> 18]);
                dest.append(escapeTable[0x80 | c >> 12 & 0x3F]);
                dest.append(escapeTable[0x80 | c >> 6 & 0x3F]);
                dest.append(escapeTable[0x80 | c & 0x3F]);
                // i counts chars, not code points, so without this step the loop would reach the
                // second char of the pair and encode it a second time.
                i++; // the low surrogate of the pair
            }
        }
        // The result never contains a raw non-ASCII character, because every code point above 0x7F
        // goes through escapeTable.
        return dest.toString();
    }

    public boolean isUTF8() {
        // true selects urlEncode's own UTF-8 path, and false selects URLEncoder with the platform
        // default charset.
        return utf8;
    }

    public void setUTF8(boolean utf8) {
        // Takes effect the next time getRequestLine or getRequestData encodes parameters. Text
        // built earlier is not re-encoded.
        this.utf8 = utf8;
    }

    static {
        // Fills two arrays in one loop driven by state. The first 26 passes fill this 26-entry
        // array, which later becomes strings, and the next 256 passes fill a fresh 256-entry
        // array, which becomes escapeTable.
        String[] allStrings = new String[26];
        // target is the array that the current pass stores into. It is reset to allStrings in
        // every case, so it follows allStrings when that is swapped for the larger array.
        String[] target = allStrings;
        // index is the slot the next pass writes. Each case sets it for the following pass before
        // continuing.
        int index = 0;
        String string = "";
        // Starting at -1 sends the first pass to the default case, which stores slot 0 and moves
        // on to state 0.
        int state = -1;
        String[] decodedStrings = null;
        // The label lets case 280 leave the while loop directly. A plain break would only leave
        // the switch.
        decode:
        while (true) {
            // Each pass runs the current string through toCharArray2 and then decodeString, and
            // the case selected by state decides where the result goes.
            String tmp = decodeString(toCharArray2(string));
            switch (state) {
                // From here on, state k below 24 stores slot k + 1 and sets up slot k + 2. For
                // example, state 0 fills slot 1, and state 23 fills slot 24.
                case 0:
                    target[index] = tmp;
                    target = allStrings;
                    index = 2;
                    string = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = tmp;
                    target = allStrings;
                    index = 3;
                    string = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = tmp;
                    target = allStrings;
                    index = 4;
                    string = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = tmp;
                    target = allStrings;
                    index = 5;
                    string = "";
                    state = 4;
                    continue;
                case 4:
                    target[index] = tmp;
                    target = allStrings;
                    index = 6;
                    string = "";
                    state = 5;
                    continue;
                case 5:
                    target[index] = tmp;
                    target = allStrings;
                    index = 7;
                    string = "";
                    state = 6;
                    continue;
                case 6:
                    target[index] = tmp;
                    target = allStrings;
                    index = 8;
                    string = "";
                    state = 7;
                    continue;
                case 7:
                    target[index] = tmp;
                    target = allStrings;
                    index = 9;
                    string = "";
                    state = 8;
                    continue;
                case 8:
                    target[index] = tmp;
                    target = allStrings;
                    index = 10;
                    string = "";
                    state = 9;
                    continue;
                case 9:
                    target[index] = tmp;
                    target = allStrings;
                    index = 11;
                    string = "";
                    state = 10;
                    continue;
                case 10:
                    target[index] = tmp;
                    target = allStrings;
                    index = 12;
                    string = "";
                    state = 11;
                    continue;
                case 11:
                    target[index] = tmp;
                    target = allStrings;
                    index = 13;
                    string = "";
                    state = 12;
                    continue;
                case 12:
                    target[index] = tmp;
                    target = allStrings;
                    index = 14;
                    string = "";
                    state = 13;
                    continue;
                case 13:
                    target[index] = tmp;
                    target = allStrings;
                    index = 15;
                    string = "";
                    state = 14;
                    continue;
                case 14:
                    target[index] = tmp;
                    target = allStrings;
                    index = 16;
                    string = "";
                    state = 15;
                    continue;
                case 15:
                    target[index] = tmp;
                    target = allStrings;
                    index = 17;
                    string = "";
                    state = 16;
                    continue;
                case 16:
                    target[index] = tmp;
                    target = allStrings;
                    index = 18;
                    string = "";
                    state = 17;
                    continue;
                case 17:
                    target[index] = tmp;
                    target = allStrings;
                    index = 19;
                    string = "";
                    state = 18;
                    continue;
                case 18:
                    target[index] = tmp;
                    target = allStrings;
                    index = 20;
                    string = "";
                    state = 19;
                    continue;
                case 19:
                    target[index] = tmp;
                    target = allStrings;
                    index = 21;
                    string = "";
                    state = 20;
                    continue;
                case 20:
                    target[index] = tmp;
                    target = allStrings;
                    index = 22;
                    string = "";
                    state = 21;
                    continue;
                case 21:
                    target[index] = tmp;
                    target = allStrings;
                    index = 23;
                    string = "";
                    state = 22;
                    continue;
                case 22:
                    target[index] = tmp;
                    target = allStrings;
                    index = 24;
                    string = "";
                    state = 23;
                    continue;
                case 23:
                    target[index] = tmp;
                    target = allStrings;
                    index = 25;
                    string = "";
                    state = 24;
                    continue;
                // State 24 stores the last of the 26 slots, slot 25, and then switches to the
                // second table.
                case 24:
                    target[index] = tmp;
                    // The finished 26-entry array is set aside here. It becomes strings only after
                    // the loop ends, so the table is never assigned half-filled.
                    decodedStrings = allStrings;
                    // The new array has one slot for each possible byte value, matching how
                    // urlEncode indexes it.
                    allStrings = new String[256];
                    target = allStrings;
                    // Slot numbering restarts at 0 for the byte table, so from here on state k
                    // stores slot k minus 25.
                    index = 0;
                    string = "";
                    state = 25;
                    continue;
                case 25:
                    // State 25 fills byte slot 0. Example of the offset: state 100 fills slot 75,
                    // and state 279 fills slot 254.
                    target[index] = tmp;
                    target = allStrings;
                    index = 1;
                    string = "";
                    state = 26;
                    continue;
                case 26:
                    target[index] = tmp;
                    target = allStrings;
                    index = 2;
                    string = "";
                    state = 27;
                    continue;
                case 27:
                    target[index] = tmp;
                    target = allStrings;
                    index = 3;
                    string = "";
                    state = 28;
                    continue;
                case 28:
                    target[index] = tmp;
                    target = allStrings;
                    index = 4;
                    string = "";
                    state = 29;
                    continue;
                case 29:
                    target[index] = tmp;
                    target = allStrings;
                    index = 5;
                    string = "";
                    state = 30;
                    continue;
                case 30:
                    target[index] = tmp;
                    target = allStrings;
                    index = 6;
                    string = "";
                    state = 31;
                    continue;
                case 31:
                    target[index] = tmp;
                    target = allStrings;
                    index = 7;
                    string = "";
                    state = 32;
                    continue;
                case 32:
                    target[index] = tmp;
                    target = allStrings;
                    index = 8;
                    string = "";
                    state = 33;
                    continue;
                case 33:
                    target[index] = tmp;
                    target = allStrings;
                    index = 9;
                    string = "";
                    state = 34;
                    continue;
                case 34:
                    target[index] = tmp;
                    target = allStrings;
                    index = 10;
                    string = "";
                    state = 35;
                    continue;
                case 35:
                    target[index] = tmp;
                    target = allStrings;
                    index = 11;
                    string = "";
                    state = 36;
                    continue;
                case 36:
                    target[index] = tmp;
                    target = allStrings;
                    index = 12;
                    string = "";
                    state = 37;
                    continue;
                case 37:
                    target[index] = tmp;
                    target = allStrings;
                    index = 13;
                    string = "";
                    state = 38;
                    continue;
                case 38:
                    target[index] = tmp;
                    target = allStrings;
                    index = 14;
                    string = "";
                    state = 39;
                    continue;
                case 39:
                    target[index] = tmp;
                    target = allStrings;
                    index = 15;
                    string = "";
                    state = 40;
                    continue;
                case 40:
                    target[index] = tmp;
                    target = allStrings;
                    index = 16;
                    string = "";
                    state = 41;
                    continue;
                case 41:
                    target[index] = tmp;
                    target = allStrings;
                    index = 17;
                    string = "";
                    state = 42;
                    continue;
                case 42:
                    target[index] = tmp;
                    target = allStrings;
                    index = 18;
                    string = "";
                    state = 43;
                    continue;
                case 43:
                    target[index] = tmp;
                    target = allStrings;
                    index = 19;
                    string = "";
                    state = 44;
                    continue;
                case 44:
                    target[index] = tmp;
                    target = allStrings;
                    index = 20;
                    string = "";
                    state = 45;
                    continue;
                case 45:
                    target[index] = tmp;
                    target = allStrings;
                    index = 21;
                    string = "";
                    state = 46;
                    continue;
                case 46:
                    target[index] = tmp;
                    target = allStrings;
                    index = 22;
                    string = "";
                    state = 47;
                    continue;
                case 47:
                    target[index] = tmp;
                    target = allStrings;
                    index = 23;
                    string = "";
                    state = 48;
                    continue;
                case 48:
                    target[index] = tmp;
                    target = allStrings;
                    index = 24;
                    string = "";
                    state = 49;
                    continue;
                case 49:
                    target[index] = tmp;
                    target = allStrings;
                    index = 25;
                    string = "";
                    state = 50;
                    continue;
                case 50:
                    target[index] = tmp;
                    target = allStrings;
                    index = 26;
                    string = "";
                    state = 51;
                    continue;
                case 51:
                    // State 51 stores byte slot 26, since 51 minus 25 is 26, following the same
                    // offset rule.
                    target[index] = tmp;
                    target = allStrings;
                    index = 27;
                    string = "";
                    state = 52;
                    continue;
                case 52:
                    target[index] = tmp;
                    target = allStrings;
                    index = 28;
                    string = "";
                    state = 53;
                    continue;
                case 53:
                    target[index] = tmp;
                    target = allStrings;
                    index = 29;
                    string = "";
                    state = 54;
                    continue;
                case 54:
                    target[index] = tmp;
                    target = allStrings;
                    index = 30;
                    string = "";
                    state = 55;
                    continue;
                case 55:
                    target[index] = tmp;
                    target = allStrings;
                    index = 31;
                    string = "";
                    state = 56;
                    continue;
                case 56:
                    target[index] = tmp;
                    target = allStrings;
                    index = 32;
                    string = "";
                    state = 57;
                    continue;
                case 57:
                    target[index] = tmp;
                    target = allStrings;
                    index = 33;
                    string = "";
                    state = 58;
                    continue;
                case 58:
                    target[index] = tmp;
                    target = allStrings;
                    index = 34;
                    string = "";
                    state = 59;
                    continue;
                case 59:
                    target[index] = tmp;
                    target = allStrings;
                    index = 35;
                    string = "";
                    state = 60;
                    continue;
                case 60:
                    target[index] = tmp;
                    target = allStrings;
                    index = 36;
                    string = "";
                    state = 61;
                    continue;
                case 61:
                    target[index] = tmp;
                    target = allStrings;
                    index = 37;
                    string = "";
                    state = 62;
                    continue;
                case 62:
                    target[index] = tmp;
                    target = allStrings;
                    index = 38;
                    string = "";
                    state = 63;
                    continue;
                case 63:
                    target[index] = tmp;
                    target = allStrings;
                    index = 39;
                    string = "";
                    state = 64;
                    continue;
                case 64:
                    target[index] = tmp;
                    target = allStrings;
                    index = 40;
                    string = "";
                    state = 65;
                    continue;
                case 65:
                    target[index] = tmp;
                    target = allStrings;
                    index = 41;
                    string = "";
                    state = 66;
                    continue;
                case 66:
                    target[index] = tmp;
                    target = allStrings;
                    index = 42;
                    string = "";
                    state = 67;
                    continue;
                case 67:
                    target[index] = tmp;
                    target = allStrings;
                    index = 43;
                    string = "";
                    state = 68;
                    continue;
                case 68:
                    target[index] = tmp;
                    target = allStrings;
                    index = 44;
                    string = "";
                    state = 69;
                    continue;
                case 69:
                    target[index] = tmp;
                    target = allStrings;
                    index = 45;
                    string = "";
                    state = 70;
                    continue;
                case 70:
                    target[index] = tmp;
                    target = allStrings;
                    index = 46;
                    string = "";
                    state = 71;
                    continue;
                case 71:
                    target[index] = tmp;
                    target = allStrings;
                    index = 47;
                    string = "";
                    state = 72;
                    continue;
                case 72:
                    target[index] = tmp;
                    target = allStrings;
                    index = 48;
                    string = "";
                    state = 73;
                    continue;
                case 73:
                    target[index] = tmp;
                    target = allStrings;
                    index = 49;
                    string = "";
                    state = 74;
                    continue;
                case 74:
                    target[index] = tmp;
                    target = allStrings;
                    index = 50;
                    string = "";
                    state = 75;
                    continue;
                case 75:
                    target[index] = tmp;
                    target = allStrings;
                    index = 51;
                    string = "";
                    state = 76;
                    continue;
                case 76:
                    target[index] = tmp;
                    target = allStrings;
                    index = 52;
                    string = "";
                    state = 77;
                    continue;
                case 77:
                    target[index] = tmp;
                    target = allStrings;
                    index = 53;
                    string = "";
                    state = 78;
                    continue;
                case 78:
                    target[index] = tmp;
                    target = allStrings;
                    index = 54;
                    string = "";
                    state = 79;
                    continue;
                case 79:
                    target[index] = tmp;
                    target = allStrings;
                    index = 55;
                    string = "";
                    state = 80;
                    continue;
                case 80:
                    target[index] = tmp;
                    target = allStrings;
                    index = 56;
                    string = "";
                    state = 81;
                    continue;
                case 81:
                    target[index] = tmp;
                    target = allStrings;
                    index = 57;
                    string = "";
                    state = 82;
                    continue;
                case 82:
                    target[index] = tmp;
                    target = allStrings;
                    index = 58;
                    string = "";
                    state = 83;
                    continue;
                case 83:
                    target[index] = tmp;
                    target = allStrings;
                    index = 59;
                    string = "";
                    state = 84;
                    continue;
                case 84:
                    target[index] = tmp;
                    target = allStrings;
                    index = 60;
                    string = "";
                    state = 85;
                    continue;
                case 85:
                    target[index] = tmp;
                    target = allStrings;
                    index = 61;
                    string = "";
                    state = 86;
                    continue;
                case 86:
                    target[index] = tmp;
                    target = allStrings;
                    index = 62;
                    string = "";
                    state = 87;
                    continue;
                case 87:
                    target[index] = tmp;
                    target = allStrings;
                    index = 63;
                    string = "";
                    state = 88;
                    continue;
                case 88:
                    target[index] = tmp;
                    target = allStrings;
                    index = 64;
                    string = "";
                    state = 89;
                    continue;
                case 89:
                    target[index] = tmp;
                    target = allStrings;
                    index = 65;
                    string = "";
                    state = 90;
                    continue;
                case 90:
                    target[index] = tmp;
                    target = allStrings;
                    index = 66;
                    string = "";
                    state = 91;
                    continue;
                case 91:
                    target[index] = tmp;
                    target = allStrings;
                    index = 67;
                    string = "";
                    state = 92;
                    continue;
                case 92:
                    target[index] = tmp;
                    target = allStrings;
                    index = 68;
                    string = "";
                    state = 93;
                    continue;
                case 93:
                    target[index] = tmp;
                    target = allStrings;
                    index = 69;
                    string = "";
                    state = 94;
                    continue;
                case 94:
                    target[index] = tmp;
                    target = allStrings;
                    index = 70;
                    string = "";
                    state = 95;
                    continue;
                case 95:
                    target[index] = tmp;
                    target = allStrings;
                    index = 71;
                    string = "";
                    state = 96;
                    continue;
                case 96:
                    target[index] = tmp;
                    target = allStrings;
                    index = 72;
                    string = "";
                    state = 97;
                    continue;
                case 97:
                    target[index] = tmp;
                    target = allStrings;
                    index = 73;
                    string = "";
                    state = 98;
                    continue;
                case 98:
                    target[index] = tmp;
                    target = allStrings;
                    index = 74;
                    string = "";
                    state = 99;
                    continue;
                case 99:
                    target[index] = tmp;
                    target = allStrings;
                    index = 75;
                    string = "";
                    state = 100;
                    continue;
                case 100:
                    target[index] = tmp;
                    target = allStrings;
                    index = 76;
                    string = "";
                    state = 101;
                    continue;
                case 101:
                    target[index] = tmp;
                    target = allStrings;
                    index = 77;
                    string = "";
                    state = 102;
                    continue;
                case 102:
                    target[index] = tmp;
                    target = allStrings;
                    index = 78;
                    string = "";
                    state = 103;
                    continue;
                case 103:
                    target[index] = tmp;
                    target = allStrings;
                    index = 79;
                    string = "";
                    state = 104;
                    continue;
                case 104:
                    target[index] = tmp;
                    target = allStrings;
                    index = 80;
                    string = "";
                    state = 105;
                    continue;
                case 105:
                    target[index] = tmp;
                    target = allStrings;
                    index = 81;
                    string = "";
                    state = 106;
                    continue;
                case 106:
                    target[index] = tmp;
                    target = allStrings;
                    index = 82;
                    string = "";
                    state = 107;
                    continue;
                case 107:
                    target[index] = tmp;
                    target = allStrings;
                    index = 83;
                    string = "";
                    state = 108;
                    continue;
                case 108:
                    target[index] = tmp;
                    target = allStrings;
                    index = 84;
                    string = "";
                    state = 109;
                    continue;
                case 109:
                    target[index] = tmp;
                    target = allStrings;
                    index = 85;
                    string = "";
                    state = 110;
                    continue;
                case 110:
                    target[index] = tmp;
                    target = allStrings;
                    index = 86;
                    string = "";
                    state = 111;
                    continue;
                case 111:
                    target[index] = tmp;
                    target = allStrings;
                    index = 87;
                    string = "";
                    state = 112;
                    continue;
                case 112:
                    target[index] = tmp;
                    target = allStrings;
                    index = 88;
                    string = "";
                    state = 113;
                    continue;
                case 113:
                    target[index] = tmp;
                    target = allStrings;
                    index = 89;
                    string = "";
                    state = 114;
                    continue;
                case 114:
                    target[index] = tmp;
                    target = allStrings;
                    index = 90;
                    string = "";
                    state = 115;
                    continue;
                case 115:
                    target[index] = tmp;
                    target = allStrings;
                    index = 91;
                    string = "";
                    state = 116;
                    continue;
                case 116:
                    target[index] = tmp;
                    target = allStrings;
                    index = 92;
                    string = "";
                    state = 117;
                    continue;
                case 117:
                    target[index] = tmp;
                    target = allStrings;
                    index = 93;
                    string = "";
                    state = 118;
                    continue;
                case 118:
                    target[index] = tmp;
                    target = allStrings;
                    index = 94;
                    string = "";
                    state = 119;
                    continue;
                case 119:
                    target[index] = tmp;
                    target = allStrings;
                    index = 95;
                    string = "";
                    state = 120;
                    continue;
                case 120:
                    target[index] = tmp;
                    target = allStrings;
                    index = 96;
                    string = "";
                    state = 121;
                    continue;
                case 121:
                    target[index] = tmp;
                    target = allStrings;
                    index = 97;
                    string = "";
                    state = 122;
                    continue;
                case 122:
                    target[index] = tmp;
                    target = allStrings;
                    index = 98;
                    string = "";
                    state = 123;
                    continue;
                case 123:
                    // State 123 stores byte slot 98 and prepares slot 99 for the next pass.
                    target[index] = tmp;
                    target = allStrings;
                    index = 99;
                    string = "";
                    state = 124;
                    continue;
                case 124:
                    target[index] = tmp;
                    target = allStrings;
                    index = 100;
                    string = "";
                    state = 125;
                    continue;
                case 125:
                    target[index] = tmp;
                    target = allStrings;
                    index = 101;
                    string = "";
                    state = 126;
                    continue;
                case 126:
                    target[index] = tmp;
                    target = allStrings;
                    index = 102;
                    string = "";
                    state = 127;
                    continue;
                case 127:
                    target[index] = tmp;
                    target = allStrings;
                    index = 103;
                    string = "";
                    state = 128;
                    continue;
                case 128:
                    target[index] = tmp;
                    target = allStrings;
                    index = 104;
                    string = "";
                    state = 129;
                    continue;
                case 129:
                    target[index] = tmp;
                    target = allStrings;
                    index = 105;
                    string = "";
                    state = 130;
                    continue;
                case 130:
                    target[index] = tmp;
                    target = allStrings;
                    index = 106;
                    string = "";
                    state = 131;
                    continue;
                case 131:
                    target[index] = tmp;
                    target = allStrings;
                    index = 107;
                    string = "";
                    state = 132;
                    continue;
                case 132:
                    target[index] = tmp;
                    target = allStrings;
                    index = 108;
                    string = "";
                    state = 133;
                    continue;
                case 133:
                    target[index] = tmp;
                    target = allStrings;
                    index = 109;
                    string = "";
                    state = 134;
                    continue;
                case 134:
                    target[index] = tmp;
                    target = allStrings;
                    index = 110;
                    string = "";
                    state = 135;
                    continue;
                case 135:
                    target[index] = tmp;
                    target = allStrings;
                    index = 111;
                    string = "";
                    state = 136;
                    continue;
                case 136:
                    target[index] = tmp;
                    target = allStrings;
                    index = 112;
                    string = "";
                    state = 137;
                    continue;
                case 137:
                    target[index] = tmp;
                    target = allStrings;
                    index = 113;
                    string = "";
                    state = 138;
                    continue;
                case 138:
                    target[index] = tmp;
                    target = allStrings;
                    index = 114;
                    string = "";
                    state = 139;
                    continue;
                case 139:
                    target[index] = tmp;
                    target = allStrings;
                    index = 115;
                    string = "";
                    state = 140;
                    continue;
                case 140:
                    target[index] = tmp;
                    target = allStrings;
                    index = 116;
                    string = "";
                    state = 141;
                    continue;
                case 141:
                    target[index] = tmp;
                    target = allStrings;
                    index = 117;
                    string = "";
                    state = 142;
                    continue;
                case 142:
                    target[index] = tmp;
                    target = allStrings;
                    index = 118;
                    string = "";
                    state = 143;
                    continue;
                case 143:
                    target[index] = tmp;
                    target = allStrings;
                    index = 119;
                    string = "";
                    state = 144;
                    continue;
                case 144:
                    target[index] = tmp;
                    target = allStrings;
                    index = 120;
                    string = "";
                    state = 145;
                    continue;
                case 145:
                    target[index] = tmp;
                    target = allStrings;
                    index = 121;
                    string = "";
                    state = 146;
                    continue;
                case 146:
                    target[index] = tmp;
                    target = allStrings;
                    index = 122;
                    string = "";
                    state = 147;
                    continue;
                case 147:
                    target[index] = tmp;
                    target = allStrings;
                    index = 123;
                    string = "";
                    state = 148;
                    continue;
                case 148:
                    target[index] = tmp;
                    target = allStrings;
                    index = 124;
                    string = "";
                    state = 149;
                    continue;
                case 149:
                    target[index] = tmp;
                    target = allStrings;
                    index = 125;
                    string = "";
                    state = 150;
                    continue;
                case 150:
                    target[index] = tmp;
                    target = allStrings;
                    index = 126;
                    string = "";
                    state = 151;
                    continue;
                case 151:
                    target[index] = tmp;
                    target = allStrings;
                    index = 127;
                    string = "";
                    state = 152;
                    continue;
                case 152:
                    target[index] = tmp;
                    target = allStrings;
                    index = 128;
                    string = "";
                    state = 153;
                    continue;
                case 153:
                    target[index] = tmp;
                    target = allStrings;
                    index = 129;
                    string = "";
                    state = 154;
                    continue;
                case 154:
                    target[index] = tmp;
                    target = allStrings;
                    index = 130;
                    string = "";
                    state = 155;
                    continue;
                case 155:
                    target[index] = tmp;
                    target = allStrings;
                    index = 131;
                    string = "";
                    state = 156;
                    continue;
                case 156:
                    target[index] = tmp;
                    target = allStrings;
                    index = 132;
                    string = "";
                    state = 157;
                    continue;
                case 157:
                    target[index] = tmp;
                    target = allStrings;
                    index = 133;
                    string = "";
                    state = 158;
                    continue;
                case 158:
                    target[index] = tmp;
                    target = allStrings;
                    index = 134;
                    string = "";
                    state = 159;
                    continue;
                case 159:
                    target[index] = tmp;
                    target = allStrings;
                    index = 135;
                    string = "";
                    state = 160;
                    continue;
                case 160:
                    target[index] = tmp;
                    target = allStrings;
                    index = 136;
                    string = "";
                    state = 161;
                    continue;
                case 161:
                    target[index] = tmp;
                    target = allStrings;
                    index = 137;
                    string = "";
                    state = 162;
                    continue;
                case 162:
                    target[index] = tmp;
                    target = allStrings;
                    index = 138;
                    string = "";
                    state = 163;
                    continue;
                case 163:
                    target[index] = tmp;
                    target = allStrings;
                    index = 139;
                    string = "";
                    state = 164;
                    continue;
                case 164:
                    target[index] = tmp;
                    target = allStrings;
                    index = 140;
                    string = "";
                    state = 165;
                    continue;
                case 165:
                    target[index] = tmp;
                    target = allStrings;
                    index = 141;
                    string = "";
                    state = 166;
                    continue;
                case 166:
                    target[index] = tmp;
                    target = allStrings;
                    index = 142;
                    string = "";
                    state = 167;
                    continue;
                case 167:
                    target[index] = tmp;
                    target = allStrings;
                    index = 143;
                    string = "";
                    state = 168;
                    continue;
                case 168:
                    target[index] = tmp;
                    target = allStrings;
                    index = 144;
                    string = "";
                    state = 169;
                    continue;
                case 169:
                    target[index] = tmp;
                    target = allStrings;
                    index = 145;
                    string = "";
                    state = 170;
                    continue;
                case 170:
                    target[index] = tmp;
                    target = allStrings;
                    index = 146;
                    string = "";
                    state = 171;
                    continue;
                case 171:
                    target[index] = tmp;
                    target = allStrings;
                    index = 147;
                    string = "";
                    state = 172;
                    continue;
                case 172:
                    target[index] = tmp;
                    target = allStrings;
                    index = 148;
                    string = "";
                    state = 173;
                    continue;
                case 173:
                    target[index] = tmp;
                    target = allStrings;
                    index = 149;
                    string = "";
                    state = 174;
                    continue;
                case 174:
                    target[index] = tmp;
                    target = allStrings;
                    index = 150;
                    string = "";
                    state = 175;
                    continue;
                case 175:
                    target[index] = tmp;
                    target = allStrings;
                    index = 151;
                    string = "";
                    state = 176;
                    continue;
                case 176:
                    target[index] = tmp;
                    target = allStrings;
                    index = 152;
                    string = "";
                    state = 177;
                    continue;
                case 177:
                    target[index] = tmp;
                    target = allStrings;
                    index = 153;
                    string = "";
                    state = 178;
                    continue;
                case 178:
                    target[index] = tmp;
                    target = allStrings;
                    index = 154;
                    string = "";
                    state = 179;
                    continue;
                case 179:
                    target[index] = tmp;
                    target = allStrings;
                    index = 155;
                    string = "";
                    state = 180;
                    continue;
                case 180:
                    target[index] = tmp;
                    target = allStrings;
                    index = 156;
                    string = "";
                    state = 181;
                    continue;
                case 181:
                    target[index] = tmp;
                    target = allStrings;
                    index = 157;
                    string = "";
                    state = 182;
                    continue;
                case 182:
                    target[index] = tmp;
                    target = allStrings;
                    index = 158;
                    string = "";
                    state = 183;
                    continue;
                case 183:
                    target[index] = tmp;
                    target = allStrings;
                    index = 159;
                    string = "";
                    state = 184;
                    continue;
                case 184:
                    target[index] = tmp;
                    target = allStrings;
                    index = 160;
                    string = "";
                    state = 185;
                    continue;
                case 185:
                    target[index] = tmp;
                    target = allStrings;
                    index = 161;
                    string = "";
                    state = 186;
                    continue;
                case 186:
                    target[index] = tmp;
                    target = allStrings;
                    index = 162;
                    string = "";
                    state = 187;
                    continue;
                case 187:
                    target[index] = tmp;
                    target = allStrings;
                    index = 163;
                    string = "";
                    state = 188;
                    continue;
                case 188:
                    target[index] = tmp;
                    target = allStrings;
                    index = 164;
                    string = "";
                    state = 189;
                    continue;
                case 189:
                    target[index] = tmp;
                    target = allStrings;
                    index = 165;
                    string = "";
                    state = 190;
                    continue;
                case 190:
                    target[index] = tmp;
                    target = allStrings;
                    index = 166;
                    string = "";
                    state = 191;
                    continue;
                case 191:
                    target[index] = tmp;
                    target = allStrings;
                    index = 167;
                    string = "";
                    state = 192;
                    continue;
                case 192:
                    target[index] = tmp;
                    target = allStrings;
                    index = 168;
                    string = "";
                    state = 193;
                    continue;
                case 193:
                    target[index] = tmp;
                    target = allStrings;
                    index = 169;
                    string = "";
                    state = 194;
                    continue;
                case 194:
                    target[index] = tmp;
                    target = allStrings;
                    index = 170;
                    string = "";
                    state = 195;
                    continue;
                case 195:
                    // State 195 stores byte slot 170. The pattern holds up to state 279.
                    target[index] = tmp;
                    target = allStrings;
                    index = 171;
                    string = "";
                    state = 196;
                    continue;
                case 196:
                    target[index] = tmp;
                    target = allStrings;
                    index = 172;
                    string = "";
                    state = 197;
                    continue;
                case 197:
                    target[index] = tmp;
                    target = allStrings;
                    index = 173;
                    string = "";
                    state = 198;
                    continue;
                case 198:
                    target[index] = tmp;
                    target = allStrings;
                    index = 174;
                    string = "";
                    state = 199;
                    continue;
                case 199:
                    target[index] = tmp;
                    target = allStrings;
                    index = 175;
                    string = "";
                    state = 200;
                    continue;
                case 200:
                    target[index] = tmp;
                    target = allStrings;
                    index = 176;
                    string = "";
                    state = 201;
                    continue;
                case 201:
                    target[index] = tmp;
                    target = allStrings;
                    index = 177;
                    string = "";
                    state = 202;
                    continue;
                case 202:
                    target[index] = tmp;
                    target = allStrings;
                    index = 178;
                    string = "";
                    state = 203;
                    continue;
                case 203:
                    target[index] = tmp;
                    target = allStrings;
                    index = 179;
                    string = "";
                    state = 204;
                    continue;
                case 204:
                    target[index] = tmp;
                    target = allStrings;
                    index = 180;
                    string = "";
                    state = 205;
                    continue;
                case 205:
                    target[index] = tmp;
                    target = allStrings;
                    index = 181;
                    string = "";
                    state = 206;
                    continue;
                case 206:
                    target[index] = tmp;
                    target = allStrings;
                    index = 182;
                    string = "";
                    state = 207;
                    continue;
                case 207:
                    target[index] = tmp;
                    target = allStrings;
                    index = 183;
                    string = "";
                    state = 208;
                    continue;
                case 208:
                    target[index] = tmp;
                    target = allStrings;
                    index = 184;
                    string = "";
                    state = 209;
                    continue;
                case 209:
                    target[index] = tmp;
                    target = allStrings;
                    index = 185;
                    string = "";
                    state = 210;
                    continue;
                case 210:
                    target[index] = tmp;
                    target = allStrings;
                    index = 186;
                    string = "";
                    state = 211;
                    continue;
                case 211:
                    target[index] = tmp;
                    target = allStrings;
                    index = 187;
                    string = "";
                    state = 212;
                    continue;
                case 212:
                    target[index] = tmp;
                    target = allStrings;
                    index = 188;
                    string = "";
                    state = 213;
                    continue;
                case 213:
                    target[index] = tmp;
                    target = allStrings;
                    index = 189;
                    string = "";
                    state = 214;
                    continue;
                case 214:
                    target[index] = tmp;
                    target = allStrings;
                    index = 190;
                    string = "";
                    state = 215;
                    continue;
                case 215:
                    target[index] = tmp;
                    target = allStrings;
                    index = 191;
                    string = "";
                    state = 216;
                    continue;
                case 216:
                    target[index] = tmp;
                    target = allStrings;
                    index = 192;
                    string = "";
                    state = 217;
                    continue;
                case 217:
                    target[index] = tmp;
                    target = allStrings;
                    index = 193;
                    string = "";
                    state = 218;
                    continue;
                case 218:
                    target[index] = tmp;
                    target = allStrings;
                    index = 194;
                    string = "";
                    state = 219;
                    continue;
                case 219:
                    target[index] = tmp;
                    target = allStrings;
                    index = 195;
                    string = "";
                    state = 220;
                    continue;
                case 220:
                    target[index] = tmp;
                    target = allStrings;
                    index = 196;
                    string = "";
                    state = 221;
                    continue;
                case 221:
                    target[index] = tmp;
                    target = allStrings;
                    index = 197;
                    string = "";
                    state = 222;
                    continue;
                case 222:
                    target[index] = tmp;
                    target = allStrings;
                    index = 198;
                    string = "";
                    state = 223;
                    continue;
                case 223:
                    target[index] = tmp;
                    target = allStrings;
                    index = 199;
                    string = "";
                    state = 224;
                    continue;
                case 224:
                    target[index] = tmp;
                    target = allStrings;
                    index = 200;
                    string = "";
                    state = 225;
                    continue;
                case 225:
                    target[index] = tmp;
                    target = allStrings;
                    index = 201;
                    string = "";
                    state = 226;
                    continue;
                case 226:
                    target[index] = tmp;
                    target = allStrings;
                    index = 202;
                    string = "";
                    state = 227;
                    continue;
                case 227:
                    target[index] = tmp;
                    target = allStrings;
                    index = 203;
                    string = "";
                    state = 228;
                    continue;
                case 228:
                    target[index] = tmp;
                    target = allStrings;
                    index = 204;
                    string = "";
                    state = 229;
                    continue;
                case 229:
                    target[index] = tmp;
                    target = allStrings;
                    index = 205;
                    string = "";
                    state = 230;
                    continue;
                case 230:
                    target[index] = tmp;
                    target = allStrings;
                    index = 206;
                    string = "";
                    state = 231;
                    continue;
                case 231:
                    target[index] = tmp;
                    target = allStrings;
                    index = 207;
                    string = "";
                    state = 232;
                    continue;
                case 232:
                    target[index] = tmp;
                    target = allStrings;
                    index = 208;
                    string = "";
                    state = 233;
                    continue;
                case 233:
                    target[index] = tmp;
                    target = allStrings;
                    index = 209;
                    string = "";
                    state = 234;
                    continue;
                case 234:
                    target[index] = tmp;
                    target = allStrings;
                    index = 210;
                    string = "";
                    state = 235;
                    continue;
                case 235:
                    target[index] = tmp;
                    target = allStrings;
                    index = 211;
                    string = "";
                    state = 236;
                    continue;
                case 236:
                    target[index] = tmp;
                    target = allStrings;
                    index = 212;
                    string = "";
                    state = 237;
                    continue;
                case 237:
                    target[index] = tmp;
                    target = allStrings;
                    index = 213;
                    string = "";
                    state = 238;
                    continue;
                case 238:
                    target[index] = tmp;
                    target = allStrings;
                    index = 214;
                    string = "";
                    state = 239;
                    continue;
                case 239:
                    target[index] = tmp;
                    target = allStrings;
                    index = 215;
                    string = "";
                    state = 240;
                    continue;
                case 240:
                    target[index] = tmp;
                    target = allStrings;
                    index = 216;
                    string = "";
                    state = 241;
                    continue;
                case 241:
                    target[index] = tmp;
                    target = allStrings;
                    index = 217;
                    string = "";
                    state = 242;
                    continue;
                case 242:
                    target[index] = tmp;
                    target = allStrings;
                    index = 218;
                    string = "";
                    state = 243;
                    continue;
                case 243:
                    target[index] = tmp;
                    target = allStrings;
                    index = 219;
                    string = "";
                    state = 244;
                    continue;
                case 244:
                    target[index] = tmp;
                    target = allStrings;
                    index = 220;
                    string = "";
                    state = 245;
                    continue;
                case 245:
                    target[index] = tmp;
                    target = allStrings;
                    index = 221;
                    string = "";
                    state = 246;
                    continue;
                case 246:
                    target[index] = tmp;
                    target = allStrings;
                    index = 222;
                    string = "";
                    state = 247;
                    continue;
                case 247:
                    target[index] = tmp;
                    target = allStrings;
                    index = 223;
                    string = "";
                    state = 248;
                    continue;
                case 248:
                    target[index] = tmp;
                    target = allStrings;
                    index = 224;
                    string = "";
                    state = 249;
                    continue;
                case 249:
                    target[index] = tmp;
                    target = allStrings;
                    index = 225;
                    string = "";
                    state = 250;
                    continue;
                case 250:
                    target[index] = tmp;
                    target = allStrings;
                    index = 226;
                    string = "";
                    state = 251;
                    continue;
                case 251:
                    target[index] = tmp;
                    target = allStrings;
                    index = 227;
                    string = "";
                    state = 252;
                    continue;
                case 252:
                    target[index] = tmp;
                    target = allStrings;
                    index = 228;
                    string = "";
                    state = 253;
                    continue;
                case 253:
                    target[index] = tmp;
                    target = allStrings;
                    index = 229;
                    string = "";
                    state = 254;
                    continue;
                case 254:
                    target[index] = tmp;
                    target = allStrings;
                    index = 230;
                    string = "";
                    state = 255;
                    continue;
                case 255:
                    // State 255 stores byte slot 230. Once state reaches 280, the next pass is the
                    // last one.
                    target[index] = tmp;
                    target = allStrings;
                    index = 231;
                    string = "";
                    state = 256;
                    continue;
                case 256:
                    target[index] = tmp;
                    target = allStrings;
                    index = 232;
                    string = "";
                    state = 257;
                    continue;
                case 257:
                    target[index] = tmp;
                    target = allStrings;
                    index = 233;
                    string = "";
                    state = 258;
                    continue;
                case 258:
                    target[index] = tmp;
                    target = allStrings;
                    index = 234;
                    string = "";
                    state = 259;
                    continue;
                case 259:
                    target[index] = tmp;
                    target = allStrings;
                    index = 235;
                    string = "";
                    state = 260;
                    continue;
                case 260:
                    target[index] = tmp;
                    target = allStrings;
                    index = 236;
                    string = "";
                    state = 261;
                    continue;
                case 261:
                    target[index] = tmp;
                    target = allStrings;
                    index = 237;
                    string = "";
                    state = 262;
                    continue;
                case 262:
                    target[index] = tmp;
                    target = allStrings;
                    index = 238;
                    string = "";
                    state = 263;
                    continue;
                case 263:
                    target[index] = tmp;
                    target = allStrings;
                    index = 239;
                    string = "";
                    state = 264;
                    continue;
                case 264:
                    target[index] = tmp;
                    target = allStrings;
                    index = 240;
                    string = "";
                    state = 265;
                    continue;
                case 265:
                    target[index] = tmp;
                    target = allStrings;
                    index = 241;
                    string = "";
                    state = 266;
                    continue;
                case 266:
                    target[index] = tmp;
                    target = allStrings;
                    index = 242;
                    string = "";
                    state = 267;
                    continue;
                case 267:
                    target[index] = tmp;
                    target = allStrings;
                    index = 243;
                    string = "";
                    state = 268;
                    continue;
                case 268:
                    target[index] = tmp;
                    target = allStrings;
                    index = 244;
                    string = "";
                    state = 269;
                    continue;
                case 269:
                    target[index] = tmp;
                    target = allStrings;
                    index = 245;
                    string = "";
                    state = 270;
                    continue;
                case 270:
                    target[index] = tmp;
                    target = allStrings;
                    index = 246;
                    string = "";
                    state = 271;
                    continue;
                case 271:
                    target[index] = tmp;
                    target = allStrings;
                    index = 247;
                    string = "";
                    state = 272;
                    continue;
                case 272:
                    target[index] = tmp;
                    target = allStrings;
                    index = 248;
                    string = "";
                    state = 273;
                    continue;
                case 273:
                    target[index] = tmp;
                    target = allStrings;
                    index = 249;
                    string = "";
                    state = 274;
                    continue;
                case 274:
                    target[index] = tmp;
                    target = allStrings;
                    index = 250;
                    string = "";
                    state = 275;
                    continue;
                case 275:
                    target[index] = tmp;
                    target = allStrings;
                    index = 251;
                    string = "";
                    state = 276;
                    continue;
                case 276:
                    target[index] = tmp;
                    target = allStrings;
                    index = 252;
                    string = "";
                    state = 277;
                    continue;
                case 277:
                    target[index] = tmp;
                    target = allStrings;
                    index = 253;
                    string = "";
                    state = 278;
                    continue;
                case 278:
                    target[index] = tmp;
                    target = allStrings;
                    index = 254;
                    string = "";
                    state = 279;
                    continue;
                case 279:
                    target[index] = tmp;
                    target = allStrings;
                    index = 255;
                    string = "";
                    state = 280;
                    continue;
                case 280:
                    // State 280 stores the final byte slot, 255. In total, 282 passes ran: one
                    // default pass, 25 passes for the first table and 256 for the second.
                    target[index] = tmp;
                    // Leaves the while loop, so that both tables are assigned only after every
                    // slot has been written.
                    break decode;
                default:
                    // Runs only on the first pass, because every later state value from 0 to 280
                    // has its own case.
                    target[index] = tmp;
                    target = allStrings;
                    index = 1;
                    string = "";
                    state = 0;
                    continue;
            }
        }
        // strings receives the 26-entry array that state 24 set aside.
        strings = decodedStrings;
        // escapeTable receives the 256-entry array, because allStrings still refers to the byte
        // table at this point.
        escapeTable = allStrings;
    }

    /**
     * Copies the string's chars into a new array. When the array has fewer than two chars, its
     * first char is XORed with 6. Longer arrays are returned unchanged for decodeString to
     * process.
     */
    private static char[] toCharArray2(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 6;
        }
        return ac;
    }

    /**
     * XORs each char with a key that repeats every five positions, chosen by i % 5, and interns
     * the result so that equal table entries share one String instance. For example, position 7
     * uses the key at index 2.
     */
    private static String decodeString(char[] ac) {
        for (int i = 0, l = ac.length; i < l; i++) {
            // The key array is created anew on every iteration, and only its element at i % 5 is
            // read. The cast to char keeps the compound XOR within char.
            ac[i] ^= (char) (new int[]{1, 32, 54, 59, 6}[i % 5]);
        }
        // new String copies the modified chars, and intern then returns the canonical instance for
        // that text.
        return new String(ac).intern();
    }
}
