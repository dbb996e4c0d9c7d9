package com.elrorio.inet.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits a URL into its parts.
 */
public class URLParser {
    private final URL url;

    /**
     * Parses the given URL.
     *
     * @param url the URL text
     * @throws MalformedURLException if the text is not a URL of a known protocol
     */
    public URLParser(String url) throws MalformedURLException {
        // The URL is parsed once, and every getter reads this instance.
        this.url = new URL(url);
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public String getHost() {
        // Empty, not null, for a URL without a host.
        return url.getHost();
    }

    /**
     * @return the port, -1 when the URL names none
     */
    public int getPort() {
        return url.getPort();
    }

    /**
     * @return the path, empty when the URL has none
     */
    public String getPath() {
        return url.getPath();
    }

    /**
     * @return the query after '?', null when the URL has none
     */
    public String getQuery() {
        return url.getQuery();
    }

    /**
     * @return the whole URL
     */
    public String getURLString() {
        return url.toExternalForm();
    }
}
