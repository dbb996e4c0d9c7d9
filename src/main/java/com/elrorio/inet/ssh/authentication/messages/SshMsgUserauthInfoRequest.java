/*
 * Parses a keyboard-interactive info request (type 60) into a name, an instruction and two
 * parallel arrays of prompts and echo flags, where echo[i] belongs to prompts[i]. All of the texts
 * are decoded as UTF-8.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keyboard-interactive request (RFC 4256): name, instruction and the prompts
 * the user answers.
 */
public class SshMsgUserauthInfoRequest extends Message {

    /**
     * 60 is also the TYPE of SshMsgUserauthPasswdChangeReq and SshMsgUserauthPkOk, so the number
     * alone does not tell which class should parse a message.
     */
    public static final int TYPE = 60;

    private final String name;
    private final String instruction;
    private final String[] prompts;
    private final boolean[] echo;

    public static SshMsgUserauthInfoRequest readFrom(InputStream is) throws IOException {
        String name = readText(is);
        String instruction = readText(is);
        // The language tag is read and dropped to reach the prompt count.
        SshString.readValue(is);
        // The count sizes both arrays; a count of 0 gives empty arrays and no prompts to answer.
        int count = SshUint32.readIntFrom(is);
        String[] prompts = new String[count];
        boolean[] echo = new boolean[count];
        for (int i = 0; i < count; i++) {
            prompts[i] = readText(is);
            // Each prompt is directly followed by its echo boolean, so these two reads must stay
            // in this order.
            echo[i] = SshBoolean.readValue(is);
        }
        return new SshMsgUserauthInfoRequest(name, instruction, prompts, echo);
    }

    private static String readText(InputStream is) throws IOException {
        return new String(SshString.readValue(is), StandardCharsets.UTF_8);
    }

    public SshMsgUserauthInfoRequest(String name, String instruction, String[] prompts, boolean[] echo) {
        super(TYPE);
        this.name = name;
        this.instruction = instruction;
        this.prompts = prompts;
        this.echo = echo;
    }

    public String getName() {
        return name;
    }

    public String getInstruction() {
        return instruction;
    }

    /**
     * The stored array itself is returned, so changes to it show in this message.
     */
    public String[] getPrompts() {
        return prompts;
    }

    /**
     * @return for each prompt, whether the answer may be shown as typed.
     */
    public boolean[] getEcho() {
        return echo;
    }

}
