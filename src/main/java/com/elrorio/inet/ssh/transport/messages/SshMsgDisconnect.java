package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SSH transport layer message that ends the connection, with a reason.
 */
public class SshMsgDisconnect extends Message {

    public static final int TYPE = 1;

    public static final int BY_APPLICATION = 11;

    private final long reasonCode;

    private final String description;

    public static SshMsgDisconnect readFrom(InputStream is) throws IOException {
        long reasonCode = SshUint32.readLongFrom(is);
        String description = new String(SshString.readValue(is), StandardCharsets.UTF_8);
        return new SshMsgDisconnect(reasonCode, description);
    }

    public SshMsgDisconnect(long reasonCode, String description) {
        super(TYPE);
        this.reasonCode = reasonCode;
        this.description = description;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        SshUint32.writeLongTo(reasonCode, os);
        SshString.writeValue(description.getBytes(StandardCharsets.UTF_8), os);
        SshString.writeValue(new byte[0], os);
    }

    @Override
    public String toString() {
        return "Disconnected (" + reasonCode + "): " + description;
    }

}
