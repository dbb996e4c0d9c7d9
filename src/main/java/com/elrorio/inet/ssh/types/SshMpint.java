package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * SSH <code>mpint</code>: a two's complement integer in a string, most
 * significant octet first, with no needless leading octets; zero is the
 * empty string.
 */
public final class SshMpint {

    private SshMpint() {
    }

    public static BigInteger readBigIntegerFrom(InputStream in) throws IOException {
        byte[] b = SshString.readValue(in);
        // An empty string reads as zero. The bytes are two's complement, so a leading 0x80 gives a
        // negative value.
        return b.length == 0 ? BigInteger.ZERO : new BigInteger(b);
    }

    public static void writeBigIntegerTo(BigInteger n, OutputStream out) throws IOException {
        // toByteArray gives the shortest two's complement form, e.g. 128 as 00 80. Zero is written
        // as the empty string, not as one 0x00.
        SshString.writeValue(n.signum() == 0 ? new byte[0] : n.toByteArray(), out);
    }

}
