/*
 * Models the ignore-type transport message: one opaque byte payload that is read from a raw stream
 * or an SshReader, written back as a length-prefixed SSH string after the base Message output, and
 * routed to a TransportMessageDispatcher through accept.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH transport layer message whose data the receiver ignores.
 */
public class SshMsgIgnore extends Message implements TransportDispatchable {

    public static final int TYPE = 2;

    private final byte[] data;

    private static final String TEXT = decode("");

    // XOR-decodes an encoded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five chars. For index 7, 7 % 5 is 2, so that char is XORed
            // with 12.
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Any exception while reading, I/O errors included, is swallowed and yields a message with
     * zero-length data instead of a failure.
     */
    public static SshMsgIgnore readFrom(InputStream is) {
        try {
            byte[] data = SshString.readValue(is);
            return new SshMsgIgnore(data);
        } catch (Exception ex) {
            return new SshMsgIgnore(new byte[0]);
        }
    }

    /**
     * Unlike the stream reader, I/O failures here propagate to the caller.
     */
    public static Message readFrom(SshReader reader) throws IOException {
        Checks.notNull(reader);
        byte[] data = reader.readStringAsByteArray();
        return new SshMsgIgnore(data);
    }

    public SshMsgIgnore(byte[] data) {
        super(TYPE);
        // The array is stored as given and getData returns that same reference, so later changes
        // by the caller show through.
        Checks.notNull(data);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        // Base class output comes first so that the payload follows it.
        super.writeTo(os);
        SshString.writeValue(data, os);
    }

    @Override
    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeString(data);
    }

    /**
     * Double dispatch: the dispatcher's boolean result is returned unchanged.
     */
    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgIgnore(this);
    }

    @Override
    public String toString() {
        return TEXT;
    }

}
