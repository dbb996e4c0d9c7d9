/*
 * Wraps a stream as a DataInputStream and adds readers for SSH unsigned 32-bit integers and
 * length-prefixed strings.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads SSH data types from a stream.
 */
public class SshReader extends DataInputStream {

    public SshReader(InputStream in) {
        super(in);
    }

    /**
     * Returned as a long so values above 2147483647 stay positive.
     */
    public long readUint32() throws IOException {
        return SshUint32.readValue(this);
    }

    /**
     * Returns the string's bytes without its length prefix.
     */
    public byte[] readStringAsByteArray() throws IOException {
        return SshString.readValue(this);
    }

    /**
     * Reads a string as UTF-8 text.
     */
    public String readString() throws IOException {
        // For other encodings, or for binary data, use readStringAsByteArray.
        return new String(readStringAsByteArray(), StandardCharsets.UTF_8);
    }

}
