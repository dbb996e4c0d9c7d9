/*
 * Represents a one-byte boolean field. Reading maps any nonzero byte to true, writing emits 1 or
 * 0, and readFrom hands back the shared TRUE or FALSE instance. Instances are immutable, and their
 * equality and hash depend only on the wrapped flag.
 */
package com.elrorio.inet.ssh.types;

import com.elrorio.inet.ssh.util.ReadUtil;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SshBoolean {

    /**
     * Encoded size in bytes; both write paths emit exactly one byte.
     */
    public static final int LENGTH = 1;

    public static final SshBoolean TRUE = new SshBoolean(true);

    public static final SshBoolean FALSE = new SshBoolean(false);

    private final boolean value;

    private static final String[] strings = new String[]{
            "",
            ""
    }.clone();

    public static boolean readValue(InputStream in) throws IOException {
        // Any nonzero byte counts as true, so both 0x01 and 0xFF decode to true.
        return SshByte.readValue(in) != 0;
    }

    public static void writeValue(boolean b, OutputStream out) throws IOException {
        SshByte.writeValue(b ? 1 : 0, out);
    }

    public static boolean readBooleanFrom(InputStream in) throws IOException {
        // Fails on a null stream before any byte is consumed.
        Checks.requireNonNull(in);
        return ReadUtil.read(in) != 0;
    }

    public static SshBoolean readFrom(InputStream in) throws IOException {
        // Returns the shared constants instead of allocating, so decoded values match TRUE and
        // FALSE both by equals and by identity.
        return readBooleanFrom(in) ? TRUE : FALSE;
    }

    public static void writeBooleanTo(boolean b, OutputStream out) throws IOException {
        Checks.requireNonNull(out);
        out.write(b ? 1 : 0);
    }

    /**
     * The public constructor still allows extra instances; because equals compares only the flag,
     * such an instance equals the matching constant.
     */
    public SshBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return value ? strings[0] : strings[1];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else {
            if (!(o instanceof SshBoolean)) {
                return false;
            } else {
                final SshBoolean sshBoolean = (SshBoolean) o;
                return value == sshBoolean.value;
            }
        }
    }

    @Override
    public int hashCode() {
        return (value ? 1 : 0);
    }

    public void writeTo(OutputStream out) throws IOException {
        writeBooleanTo(value, out);
    }

}
