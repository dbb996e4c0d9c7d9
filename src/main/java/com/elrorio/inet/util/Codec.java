package com.elrorio.inet.util;

/**
 * A transfer encoding that turns binary data into text and back.
 */
public interface Codec {

    /**
     * Encodes binary data as text.
     *
     * @param data the raw bytes
     * @return the encoded characters
     */
    char[] encode(byte[] data);

    /**
     * Decodes text back into the binary data it stands for.
     *
     * @param data the encoded characters
     * @return the decoded bytes
     * @throws Exception if the text is not valid for this encoding
     */
    byte[] decode(char[] data) throws Exception;
}
