package com.elrorio.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a buffer at a separator. The first element is the data before the first separator and the
 * last one the data after the last separator; an empty separator never matches.
 */
public class BufferSplitter implements Enumeration {

    private final byte[] data;
    private final byte[] separator;
    private final boolean asSequence;
    private final boolean includeSeparator;
    private int position;
    private boolean done;

    /**
     * Creates the splitter.
     *
     * @param buffer           the buffer to split.
     * @param separator        the separator bytes.
     * @param asSequence       true if the separator is the whole byte sequence, false if any one of its bytes is a separator.
     * @param includeSeparator whether each element keeps the separator that ends it.
     */
    public BufferSplitter(ByteBuffer buffer, byte[] separator, boolean asSequence, boolean includeSeparator) {
        this.data = buffer.toByteArray();
        this.separator = separator;
        this.asSequence = asSequence;
        this.includeSeparator = includeSeparator;
    }

    public BufferSplitter(ByteBuffer buffer, byte[] separator, boolean asSequence) {
        this(buffer, separator, asSequence, false);
    }

    public boolean hasMoreElements() {
        // There is always at least one element: an empty buffer gives one empty element, and a
        // trailing separator gives a last empty one.
        return !done;
    }

    public Object nextElement() {
        return nextBuffer();
    }

    /**
     * Returns the next element.
     *
     * @return the next element.
     * @throws NoSuchElementException if there is none.
     */
    public ByteBuffer nextBuffer() {
        if (done) {
            throw new NoSuchElementException();
        }
        int start = position;
        for (int i = start; i < data.length; i++) {
            int matched = match(i);
            if (matched > 0) {
                // Matching resumes after the separator, so matches never overlap: "aaa" split at
                // "aa" gives "" and "a".
                position = i + matched;
                // Adjacent separators give an empty element between them.
                return new ByteBuffer(Arrays.copyOfRange(data, start, includeSeparator ? position : i));
            }
        }
        done = true;
        return new ByteBuffer(Arrays.copyOfRange(data, start, data.length));
    }

    // Returns the length of the separator found at index i, or 0.
    private int match(int i) {
        // With an empty separator, the whole buffer is one element.
        if (separator.length == 0) {
            return 0;
        }
        if (!asSequence) {
            for (int j = 0; j < separator.length; j++) {
                if (data[i] == separator[j]) {
                    return 1;
                }
            }
            return 0;
        }
        // A sequence separator cannot match past the end of the data.
        if (i + separator.length > data.length) {
            return 0;
        }
        for (int j = 0; j < separator.length; j++) {
            if (data[i + j] != separator[j]) {
                return 0;
            }
        }
        return separator.length;
    }
}
