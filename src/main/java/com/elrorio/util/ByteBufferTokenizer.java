package com.elrorio.util;

/**
 * Splits a buffer at any one of the delimiter bytes.
 */
public class ByteBufferTokenizer extends BufferSplitter {

    /**
     * Creates the tokenizer.
     *
     * @param buffer     the buffer to split.
     * @param delimiters the delimiter bytes.
     */
    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiters) {
        // Empty tokens are returned between adjacent delimiters, and at the start or end when a
        // delimiter sits there.
        super(buffer, delimiters, false);
    }

    /**
     * Returns the next token.
     *
     * @return the next token.
     */
    public ByteBuffer nextToken() {
        return nextBuffer();
    }
}
