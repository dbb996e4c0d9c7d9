package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;

/**
 * The response of an HTTP server: its status code and version, and the
 * headers and body that follow the status line.
 */
public class HttpResponse extends MimeMessage {
    /**
     * Stays -1 until setResponseCode is called, so -1 means no status line has been applied.
     */
    private int responseCode = -1;
    private String httpVersion;

    /**
     * Creates a response from the bytes that follow the status line.
     *
     * @param message the response headers and body
     * @throws MimeException if the message cannot be parsed
     */
    public HttpResponse(byte[] message) throws MimeException {
        // The status line is not part of these bytes; its code and version are set afterwards
        // through the setters.
        super(message);
    }

    /**
     * Sets the status code.
     *
     * @param responseCode the status code of the status line
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Sets the HTTP version.
     *
     * @param httpVersion the version of the status line
     */
    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }
}
