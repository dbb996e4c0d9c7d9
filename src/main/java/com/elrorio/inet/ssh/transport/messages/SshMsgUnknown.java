/*
 * Wraps a message whose type has no dedicated class, keeping the caller's type number and payload
 * bytes as given. Writing emits the base Message output followed by the raw bytes, and accept
 * routes the message to onSshMsgUnknown.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;

public class SshMsgUnknown extends Message implements TransportDispatchable {

    private final byte[] data;

    private static final String TEXT = decode("");

    // XOR-decodes an encoded string with a repeating five-value key
    private static String decode(String encoded) {
        // For index 3, 3 % 5 is 3, so that char is XORed with 106.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The type is passed on without any check, so any int is accepted, including one that has its
     * own message class.
     */
    public SshMsgUnknown(int type, byte[] data) {
        super(type);
        Checks.notNull(data);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // Unlike SshMsgIgnore, the data is written as-is, with no length prefix.
        os.write(data);
    }

    @Override
    public void writeTo(SshWriter writer) throws IOException {
        super.writeTo(writer);
        writer.write(data);
    }

    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgUnknown(this);
    }

    @Override
    public String toString() {
        // type resolves to the field inherited from Message, appended in decimal.
        return TEXT + type;
    }

}
