package com.elrorio.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A LineReader reads a single line at a time from the wrapped stream. A line ends with
 * a delimiter character sequence, CR-LF by default.
 */
public class LineReader extends FilterInputStream {

    private char[] delim = { '\r', '\n' };
    private boolean hasDelimiter = false;
    private boolean endOfStream = false;

    /**
     * Public constructor.  Wraps the InputStream with a LineReader object, using the default delimiter;
     * CR-LF
     *
     * @param is An InputStream.
     */
    public LineReader(InputStream is) {
        super(is);
    }

    /**
     * Constructs a LineReader with an explicit character sequence delimiter, dlm.
     *
     * @param is  The InputStream.
     * @param dlm A char[] representing the character sequence delimiter. This must not be null.
     */
    public LineReader(InputStream is, char[] dlm) {
        this(is);
        delim = dlm;
    }

    /**
     * Denotes whether the line returned by {@link #readLine} was terminated by the delimiter
     * or not.
     *
     * @return True if the last read line ended with a delimiter, false otherwise.
     */
    public boolean hasDelimiter() {
        return hasDelimiter;
    }

    /**
     * This blocks until a line has been read or an exception thrown.  If the delimiter was not reached
     * before EOF, the read bytes are returned in their entirety and the hasDelimiter flag is set to false.
     * Otherwise, the hasDelimiter flag is set to true and the delimiter is stripped from the result.
     *
     * @param enc The character encoding to decode the line with, or null for the platform default.
     * @return The line read, without its delimiter. If EOF had already been reached, null is returned.
     *
     * @throws IOException on I/O error.
     */
    public String readLine(String enc) throws IOException {
        hasDelimiter = false;

        ByteBuffer bb = new ByteBuffer();

        int delimIndex = 0;
        int c;

        if (endOfStream) {
            return null;
        }

        while (!endOfStream) {
            c = in.read();

            if (c == -1) {
                endOfStream = true;
                break;
            }

            bb.append((byte) c);

            if (delim[delimIndex] == c) {
                delimIndex++;
            } else if (delimIndex != 0) {
                delimIndex = 0; //reset
                if (delim[delimIndex] == c) {
                    delimIndex++;
                }
            }

            if (delimIndex == delim.length) {
                hasDelimiter = true;
                break;
            }
        }

        byte[] resultBytes;

        if (hasDelimiter) {
            if (endOfStream && bb.length() == delim.length) {
                return null;
            }

            resultBytes = new byte[bb.length() - delim.length];
        } else {
            resultBytes = new byte[bb.length()];
        }

        System.arraycopy(bb.toByteArray(), 0, resultBytes, 0, resultBytes.length);

        return enc != null ? new String(resultBytes, enc) : new String(resultBytes);
    }

    /**
     * Default method, calls {@link #readLine(java.lang.String)} with no
     * assumed encoding.
     */
    public String readLine() throws IOException {
        return readLine(null);
    }

}
