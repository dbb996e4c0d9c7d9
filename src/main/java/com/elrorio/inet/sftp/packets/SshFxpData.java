/*
 * Holds a block of data bytes with a request id and converts it to and from its wire form.
 * readFrom parses the id and a length-prefixed byte string, and the private constructor then
 * copies that array and sets the id. writeTo writes the superclass part followed by the bytes as
 * an SSH string. Unlike the handle packets here, it keeps its own copy of the bytes, and it does
 * not implement Dispatchable.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpData extends SftpPacket {

    public static final int TYPE = 103;

    private final byte[] data;

    /**
     * Decoded once, during class initialisation.
     */
    private static final String LABEL = decode("");

    // Labels are stored XOR-encoded with a five-byte repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] data = SshString.readValue(in);
        return new SshFxpData(id, data);
    }

    private SshFxpData(long id, byte[] data) {
        this(data);
        setId(id);
    }

    /**
     * buffer.length is evaluated here, so a null buffer throws NullPointerException.
     */
    public SshFxpData(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    public SshFxpData(byte[] buffer, int offset, int length) {
        super(TYPE);
        // Copies length bytes starting at offset. For example, offset 2 and length 4 over a
        // 10-byte buffer copies indices 2 to 5. A negative length throws
        // NegativeArraySizeException, and a range past the buffer's end makes System.arraycopy
        // throw IndexOutOfBoundsException.
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, data.length);
    }

    /**
     * Returns the internal copy itself, so changing it changes what writeTo sends.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream outputStream, String encoding) throws IOException {
        super.writeTo(outputStream, encoding);
        SshString.writeValue(data, outputStream);
    }

    @Override
    public String toString() {
        // Only the label is printed; the data bytes are not shown.
        return LABEL;
    }
}
