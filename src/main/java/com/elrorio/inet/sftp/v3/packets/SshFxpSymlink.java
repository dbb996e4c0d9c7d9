/*
 * Models the SFTP v3 request that creates a symbolic link, holding a request id, the link path and
 * the target path. readFrom decodes the id and then both paths in the given codeset. writeTo
 * writes the base packet output followed by the link path and then the target path, matching the
 * read order. accept passes the packet to the v3 dispatcher's symlink handler, and toString joins
 * three labels with the two paths.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents SSH_FXP_SYMLINK (v3) packet
 */
public class SshFxpSymlink extends SftpPacket implements Dispatchable {

    /**
     * Type code given to the SftpPacket constructor; 20 is SSH_FXP_SYMLINK in SFTP v3.
     */
    public static final int TYPE = 20;

    private final String linkPath;
    private final String targetPath;

    /**
     * Three labels: index 2 opens the toString text, index 1 precedes the link path and index 0
     * precedes the target path.
     */
    private static final String[] LABELS;

    // label texts are stored XOR-encoded and decoded on class load
    static {
        String[] labels = new String[3];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        labels[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int index = 0; index < chars1.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        labels[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int index = 0; index < chars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        labels[2] = new String(chars2).intern();
        LABELS = labels;
    }

    public static SftpPacket readFrom(InputStream in, String codeset) throws IOException {
        long rid = SshUint32.readLongFrom(in);
        // Arguments evaluate left to right, so the first string read becomes linkPath and the
        // second becomes targetPath; swapping them here would build links in the opposite
        // direction.
        SshFxpSymlink p = new SshFxpSymlink(SshString.readValue(in, codeset), SshString.readValue(in, codeset));
        // The id is set separately because the constructor has no id parameter.
        p.setId(rid);
        return p;
    }

    public SshFxpSymlink(String linkPath, String targetPath) {
        super(TYPE);
        // Neither path may be null, because writeTo encodes both without further checks.
        Checks.requireNonNull(linkPath);
        Checks.requireNonNull(targetPath);
        this.linkPath = linkPath;
        this.targetPath = targetPath;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void writeTo(OutputStream sink, String codeset) throws IOException {
        super.writeTo(sink, codeset);
        // The link path is written before the target path; readFrom relies on this order to assign
        // the two strings back to the same fields.
        SshString.writeValue(linkPath, codeset, sink);
        SshString.writeValue(targetPath, codeset, sink);
    }

    public SftpPacket accept(PacketDispatcher visitor) throws IOException {
        Checks.requireNonNull(visitor);
        // Throws ClassCastException when the visitor is a PacketDispatcher that does not implement
        // PacketDispatcher3.
        return ((PacketDispatcher3)visitor).onSshFxpSymlink(this);
    }

    public String toString() {
        int current = SshFxpStatus2.counter;
        StringBuffer out = new StringBuffer();
        out.append(LABELS[2]);
        out.append(LABELS[1]).append(linkPath);
        out.append(LABELS[0]).append(targetPath);
        String result = out.toString();
        if (Checks.counter != 0) {
            current++;
            SshFxpStatus2.counter = current;
        }
        return result;
    }

}
