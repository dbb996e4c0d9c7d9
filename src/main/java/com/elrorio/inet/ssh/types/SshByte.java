/*
 * Reads and writes the SSH byte type as a single octet.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.inet.ssh.util.ReadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH <code>byte</code>: one octet, read as an unsigned value.
 */
public final class SshByte {

    private SshByte() {
    }

    /**
     * Returns 0 to 255; a stream at its end throws EOFException through ReadUtil.read instead of
     * returning -1.
     */
    public static int readValue(InputStream in) throws IOException {
        return ReadUtil.read(in);
    }

    public static void writeValue(int b, OutputStream out) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so 256 is written as 0 and -1 as 255.
        out.write(b);
    }

    public static void writeIntTo(int b, OutputStream out) throws IOException {
        writeValue(b, out);
    }

}
