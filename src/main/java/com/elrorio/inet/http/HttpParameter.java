package com.elrorio.inet.http;

import java.io.Serializable;

/**
 * A name and value pair sent to an HTTP server as a request parameter.
 */
public class HttpParameter implements Serializable {
    private String name;
    private String value;

    /**
     * Creates a parameter.
     *
     * @param name  the parameter name
     * @param value the parameter value, or null for a name alone
     */
    public HttpParameter(String name, String value) {
        this.name = name;
        // A null value stands for a parameter sent as its name alone.
        this.value = value;
    }

    /**
     * Gets the parameter name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the parameter value.
     *
     * @return the value, or null
     */
    public String getValue() {
        return value;
    }

    /**
     * Tells whether the name and value are already URL-encoded.  The name and
     * value given to this class are plain text, so they are encoded when sent.
     *
     * @return false
     */
    public boolean isEncoded() {
        // Always false, so both name and value are URL-encoded when sent; a subclass holding
        // encoded text would override this.
        return false;
    }
}
