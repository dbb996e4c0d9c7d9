package com.elrorio.inet.ssh.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ReadUtil {

    public static boolean flag;

    private ReadUtil() {
    }

    /**
     * Reads one byte from a stream.
     *
     * @return the byte read, from 0 to 255.
     * @throws EOFException
     *             if the stream has ended.
     */
    public static int read(InputStream in) throws IOException {
        int b = in.read();
        // InputStream.read returns -1 at the end of the stream; throwing here keeps -1 from being
        // read as a byte value.
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

}
