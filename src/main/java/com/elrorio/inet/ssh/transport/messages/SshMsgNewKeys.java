/*
 * Represents the new-keys transport message, which has no payload. Both readFrom variants only
 * pass their argument to Checks.notNull and build a fresh instance without consuming bytes, and
 * output is left entirely to the base Message.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.InputStream;

/**
 * SSH transport layer message that carries no data and signals the switch to new keys.
 */
public class SshMsgNewKeys extends Message {

    public static final int TYPE = 21;

    private static final String TEXT = decode("");

    // XOR-decodes an encoded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five chars. Indexes 4 and 9 both fall to default and use 105.
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance of the decoded text.
        return new String(chars).intern();
    }

    public static SshMsgNewKeys readFrom(InputStream is) {
        // Nothing is read, so the stream position is left unchanged.
        Checks.notNull(is);
        return new SshMsgNewKeys();
    }

    public static Message readFrom(SshReader reader) {
        Checks.notNull(reader);
        return new SshMsgNewKeys();
    }

    public SshMsgNewKeys() {
        super(TYPE);
    }

    @Override
    public String toString() {
        return TEXT;
    }
}
