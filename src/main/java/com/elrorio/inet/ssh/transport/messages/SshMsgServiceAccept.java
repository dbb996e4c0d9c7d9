/*
 * Carries a service name for the service-accept message. On raw streams the name is converted with
 * the charset named by TEXTS[0]. SshReader and SshWriter handle the conversion themselves. Every
 * path reads or writes the name as a single length-prefixed SSH string after the base Message
 * output.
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
 * SSH transport layer message that accepts a service by its name.
 */
public class SshMsgServiceAccept extends Message {

    public static final int TYPE = 6;

    /**
     * Index 0 names the charset used by the stream reader and writer. Index 1 is the prefix
     * toString puts before the name.
     */
    private static final String[] TEXTS = {decode(""), decode("")};

    private final String serviceName;

    // XOR-decodes an encoded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // For index 8, 8 % 5 is 3, so that char is XORed with 112.
            switch (index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SshMsgServiceAccept readFrom(InputStream is) throws IOException {
        Checks.notNull(is);
        // If the charset name is not supported, the String constructor throws
        // UnsupportedEncodingException, which reaches the caller as an IOException.
        String serviceName = new String(SshString.readValue(is), TEXTS[0]);
        return new SshMsgServiceAccept(serviceName);
    }

    public static Message readFrom(SshReader reader) throws IOException {
        Checks.notNull(reader);
        String serviceName = reader.readString();
        return new SshMsgServiceAccept(serviceName);
    }

    public SshMsgServiceAccept(String serviceName) {
        super(TYPE);
        // The name is checked before it is stored. The field is final, so it cannot change
        // afterwards.
        Checks.notNull(serviceName);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // The same charset as readFrom(InputStream), so a name written here decodes back to the
        // same characters.
        SshString.writeValue(serviceName.getBytes(TEXTS[0]), os);
    }

    @Override
    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeString(serviceName);
    }

    @Override
    public String toString() {
        return TEXTS[1] + serviceName;
    }

}
