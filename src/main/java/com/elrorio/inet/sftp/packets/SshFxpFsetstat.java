/*
 * Models a set-attributes request on an open handle, made of a request id, opaque handle bytes and
 * a SftpFileAttributes value. readFrom reads the id, the handle and the attributes in that order,
 * and passes the encoding on to the attributes parser. writeTo writes the superclass part, then
 * the handle, then the attributes, so the two stay symmetric. accept routes the packet to the
 * dispatcher's onSshFxpFsetstat callback and returns its result, and toString lists the handle
 * bytes followed by the attributes' own string form.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFsetstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 10;

    private final byte[] handle;
    private final SftpFileAttributes attrs;

    /**
     * All three labels are decoded once, during class initialisation.
     */
    private static final String[] LABELS = {decode(""), decode(""), decode("")};

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The read order must match writeTo's order. The id is set after construction because the
     * public constructor takes none.
     */
    public static SftpPacket readFrom(InputStream stream, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(stream);
        byte[] handle = SshString.readValue(stream);
        SftpFileAttributes attributes = SftpFileAttributes.readFrom(stream, encoding);
        SftpPacket packet = new SshFxpFsetstat(handle, attributes);
        packet.setId(id);
        return packet;
    }

    /**
     * Both arguments are checked with Checks.notNull and then stored by reference, not copied.
     */
    public SshFxpFsetstat(byte[] handle, SftpFileAttributes attrs) {
        super(TYPE);
        Checks.notNull(handle);
        Checks.notNull(attrs);
        this.handle = handle;
        this.attrs = attrs;
    }

    public byte[] getHandle() {
        return handle;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    @Override
    public void writeTo(OutputStream stream, String encoding) throws IOException {
        super.writeTo(stream, encoding);
        SshString.writeValue(handle, stream);
        // Attributes go last and use the same encoding that readFrom hands to
        // SftpFileAttributes.readFrom.
        attrs.writeTo(stream, encoding);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Checks.notNull(dispatcher);
        return dispatcher.onSshFxpFsetstat(this);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(LABELS[1]);
        buf.append(LABELS[0]);

        // Bytes are printed as signed decimals separated by single spaces, so {7, -1} gives "7
        // -1".
        for (int i = 0; i < handle.length; i++) {
            buf.append(handle[i]);
            if (i < handle.length - 1) {
                buf.append(' ');
            }
        }
        // The attributes object is appended through its toString.
        buf.append(LABELS[2]).append(attrs);
        return buf.toString();
    }
}
