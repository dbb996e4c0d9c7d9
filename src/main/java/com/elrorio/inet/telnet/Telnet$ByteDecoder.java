package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the bytes received by the <CODE>Telnet$TelnetReader</CODE> into text,
 * reading the further bytes of a multi-byte character from the stream.
 */
public abstract class Telnet$ByteDecoder {
    protected final Telnet telnet;

    public Telnet$ByteDecoder(Telnet telnet) {
        this.telnet = telnet;
    }

    /**
     * @param data The byte read
     * @param stream The stream the further bytes are read from
     * @return The decoded text
     */
    public abstract String getDecodedString(byte[] data, InputStream stream);

    /**
     * Read further bytes of a character.
     * @return <CODE>count + 1</CODE> bytes with the bytes read from index 1 on
     *         (index 0 is left for the first byte), or null at the end of the stream
     */
    protected byte[] getBytes(int count, InputStream stream)
        throws IOException {
        byte[] bytes = new byte[count + 1];
        for (int i = 1; i <= count; i++) {
            int value = stream.read();
            if (value == -1) {
                return null;
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}
