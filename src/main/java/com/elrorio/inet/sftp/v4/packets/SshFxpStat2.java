/*
 * Represents an SFTP stat request that carries attribute presence flags after the path. readFrom
 * parses the request id, then the path in the given charset, then the flags, and builds the packet
 * from them. writeTo appends the flags after whatever the parent writes.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStat2 extends SshFxpStat {
    private final AttributePresenceFlags2 flags;

    private static final String flagsLabel = decode("");

    // Obfuscated string constants, XOR-decoded when the class is loaded
    private static String decode(String encoded) {
        int[] key = {99, 2, 97, 126, 86};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character is XORed with key[index % 5], so the five-entry key repeats along the
            // string.
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream stream, String charset) throws IOException {
        // Read as a long because an unsigned 32-bit value can exceed int range.
        long id = SshUint32.readLongFrom(stream);
        // Java evaluates arguments left to right, so the path is consumed from the stream before
        // the flags.
        SftpPacket packet = new SshFxpStat2(SshString.readValue(stream, charset), AttributePresenceFlags2.readFrom(stream, charset));
        packet.setId(id);
        return packet;
    }

    public SshFxpStat2(String path, AttributePresenceFlags2 flags) {
        super(path);
        Checks.check(flags);
        this.flags = flags;
    }

    public AttributePresenceFlags2 getFlags() {
        return flags;
    }

    @Override
    public void writeTo(OutputStream stream, String charset) throws IOException {
        super.writeTo(stream, charset);
        // Flags go last, matching the order readFrom consumes them.
        flags.writeTo(stream);
    }

    @Override
    public String toString() {
        return super.toString() + flagsLabel + flags;
    }
}
