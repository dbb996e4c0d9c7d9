package com.elrorio.inet.http;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/** This class implements a InputStream for the case where the entity
    being read from the socket is encoded with the
    "chunked" transfer-encoding.
 */
/*pkg*/ class ChunkedInputStream extends FilterInputStream
{
    private byte[] singleByte = new byte[1];
    private DataInputStream dataIn;
    private int chunkLeft = 0;
    private int contentLength;
    private Vector footerNames = null;
    private Vector footerValues = null;
    private static final String terminator;

    /** Creates a ChunkedInputStream and saves its argument, the input
        stream in, for later use.
        @param in the lower level input stream
    */
    public ChunkedInputStream(InputStream in) {
        super(new DataInputStream(in));
        dataIn = (DataInputStream)super.in;
        contentLength = 0;
    }

    /** Reads the next byte of data from this ChunkedInputStream.
        @exception IOException if an I/O error occurs.
    */
    @Override
    public int read() throws IOException {
        int result = read(singleByte,0,1);
        if (result == -1)
            return -1;
        return singleByte[0] & 0xff;
    }

    /** Reads some number of bytes from the input stream and stores them
        into the buffer array buf. The number of bytes actually read is
        returned as an integer.
    */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int toRead;
        if (chunkLeft == 0)
        {
            if (isDone())
                return -1;
            readChunkSize();
            if (chunkLeft == 0)
                return -1;
            toRead = Math.min(chunkLeft,len);
        }
        else
            toRead = Math.min(chunkLeft,len);

        int count = dataIn.read(buf,off,toRead);

        if (count == -1)
            throw new EOFException();
        chunkLeft -= count;

        return count;
    }

    private void readChunkSize() throws IOException {
        String chunkLine;
        chunkLine = readLine();
        while (chunkLine != null && chunkLine.length() == 0) {
            chunkLine = readLine();
        }
        if (chunkLine == null)
            throw new EOFException();
        chunkLine = chunkLine.trim();
        try {
            chunkLeft = Integer.parseInt(chunkLine,16);
        } catch (NumberFormatException e) {
            throw new IOException(strings[0]);
        }

        contentLength += chunkLeft;

        if (chunkLeft == 0)
            readFooters();
    }

    private void readFooters() throws IOException {
        footerNames = new java.util.Vector();
        footerValues = new java.util.Vector();

        while (true)
        {
            String line = readLine();
            if (line == null || line.length() == 0)
                return; // an empty line, or the end of the stream, designates the end of header

            int i = line.indexOf(':');
            if (i != -1) {
                String name = line.substring(0,i);
                String value = line.substring(i+1);
                name = name.toLowerCase().trim();
                value = value.trim();
                footerNames.addElement(name.toLowerCase());
                footerValues.addElement(value);
            }
        }
    }

    /** Returns the value of a specific footer.
        @param name the name of the footer field
        @return the value string for footer field 'name' or null if
        no footer field 'name' exists or the last chunk has not been read.
    */
    public String getFooter(String name) {
        if (!isDone())
            return null;

        int i = footerNames.indexOf(name.toLowerCase());
        if (i == -1)
            return null;
        return (String)footerValues.elementAt(i);
    }

    /** Returns an enumeration of all the footer names
        present in this response.  If no footers were present,
        the enumeration will be empty. Will return null until
        the body has been completely read.
    */
    public Enumeration getFooters() {
        if (!isDone())
            return null;

        return footerNames.elements();
    }

    /** Returns the total length of all chunks read, or -1 until
        the last chunk has been read.
    */
    public int getContentLength() {
        if (!isDone())
            return -1;

        return contentLength;
    }

    /** Tests whether the input stream has finished receiving the
        last chunk.
        @return true if it has finished receiving the last chunk,
        false if it hasn't.
    */
    public boolean isDone() {
        if (footerNames != null)
            return true;
        return false;
    }

    // Read a line ending with the terminator sequence; null at the end of the stream.
    private String readLine() throws IOException {
        StringBuffer buf = new StringBuffer();
        int i = 0;

        while (true) {
            if (i == terminator.length())
                break;

            int c = dataIn.read();
            char nextChar = (char)c;
            if (c == -1) {
                if (i == 0 && buf.length() == 0)
                    return null;
                break;
            }

            if ((nextChar == terminator.charAt(i))){
                i++;
                continue;
            }
            if (i > 0)
            {
                buf.append(terminator.substring(0,i));
                i = 0;
            }
            buf.append(nextChar);
        }

        return buf.toString();
    }

    private static final String[] strings = {
        decode("".toCharArray()),
        decode("".toCharArray())
    };

    static {
        terminator = new String(strings[1]);
    }

    private static String decode(char[] chars) {
        int length = chars.length;
        for (int ix = 0; length > ix; ++ix) {
            char ch = chars[ix];
            switch (ix % 5) {
                case 0:
                    ch = (char) (ch ^ 116);
                    break;
                case 1:
                    ch = (char) (ch ^ 92);
                    break;
                case 2:
                    ch = (char) (ch ^ 43);
                    break;
                case 3:
                    ch = (char) (ch ^ 114);
                    break;
                default:
                    ch = (char) (ch ^ 110);
            }
            chars[ix] = ch;
        }
        return (new String(chars)).intern();
    }
}
