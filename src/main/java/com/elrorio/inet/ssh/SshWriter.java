/*
 * Wraps a stream as a DataOutputStream and adds writers for SSH unsigned 32-bit integers and
 * length-prefixed strings.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes SSH data types to a stream.
 */
public class SshWriter extends DataOutputStream {

    public SshWriter(OutputStream out) {
        super(out);
    }

    /**
     * Takes a long so that the full unsigned 32-bit range can be passed in.
     */
    public void writeUint32(long n) throws IOException {
        SshUint32.writeValue(n, this);
    }

    public void writeString(byte[] b) throws IOException {
        SshString.writeValue(b, this);
    }

    /**
     * Writes a string as UTF-8 text.
     */
    public void writeString(String s) throws IOException {
        // Encodes the text to UTF-8, then writes the bytes with their length prefix through the
        // byte-array overload.
        writeString(s.getBytes(StandardCharsets.UTF_8));
    }

}
