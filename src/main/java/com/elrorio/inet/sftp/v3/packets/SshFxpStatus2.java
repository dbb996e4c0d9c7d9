/*
 * Extends the generic status reply with a human-readable message and a language tag. readFrom
 * reads the request id, the status code as a uint32, then the message and the tag. writeTo lets
 * the base status class write its part and appends the message and tag in that same order, so a
 * written packet parses back into the same fields. toString adds both strings, each behind its own
 * label, after the base description.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus2 extends SshFxpStatus {
    protected final String message;
    protected final String languageTag;
    public static int counter;

    /**
     * Two labels: index 1 precedes the message and index 0 precedes the language tag in toString.
     */
    private static final String[] LABELS;

    // label texts are stored XOR-encoded and decoded on class load
    static {
        String[] labels = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 17;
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
                    key = 16;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        labels[1] = new String(chars1).intern();
        LABELS = labels;
    }

    public static SftpPacket readFrom(InputStream in, String codeset) throws IOException {
        long rid = SshUint32.readLongFrom(in);
        // Java evaluates constructor arguments left to right, so the status code, message and tag
        // are consumed from the stream in their wire order; reordering the arguments would swap
        // fields.
        SshFxpStatus2 p = new SshFxpStatus2(SshUint32.readIntFrom(in), SshString.readValue(in, codeset),
                SshString.readValue(in, codeset));
        p.setId(rid);
        return p;
    }

    public SshFxpStatus2(int statusCode, String message, String languageTag) {
        super(statusCode);
        // Both strings go through Checks.requireNonNull before being stored, since writeTo encodes
        // each of them without a null test.
        Checks.requireNonNull(message);
        Checks.requireNonNull(languageTag);
        this.message = message;
        this.languageTag = languageTag;
    }

    public String getMessage() {
        return message;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void writeTo(OutputStream sink, String codeset) throws IOException {
        super.writeTo(sink, codeset);
        // The message must precede the language tag here to match the order readFrom expects.
        SshString.writeValue(message, codeset, sink);
        SshString.writeValue(languageTag, codeset, sink);
    }

    public String toString() {
        int current = counter;
        StringBuffer out = new StringBuffer();
        // The base status description comes first, then the labeled message and tag.
        out.append(super.toString());
        out.append(LABELS[1]).append(message);
        out.append(LABELS[0]).append(languageTag).append("");
        String result = out.toString();
        if (current != 0) {
            Checks.counter++;
        }
        return result;
    }

}
