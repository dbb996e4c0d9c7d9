/*
 * Builds and writes a user authentication request (type 50). The user name, service name and
 * method name go out as length-prefixed strings, followed by method data that the caller has
 * already encoded.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * User authentication request: user, service, method and the method's own data.
 */
public class SshMsgUserauthRequest extends Message {

    public static final int TYPE = 50;

    private final String userName;
    private final String serviceName;
    private final String methodName;
    private final byte[] methodData;

    public SshMsgUserauthRequest(String userName, String serviceName, String methodName, byte[] methodData) {
        super(TYPE);
        Checks.notNull(userName);
        Checks.notNull(serviceName);
        Checks.notNull(methodName);
        Checks.notNull(methodData);
        this.userName = userName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.methodData = methodData;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // The user name goes out as UTF-8, while the service and method names are US-ASCII.
        SshString.writeValue(userName.getBytes(StandardCharsets.UTF_8), os);
        SshString.writeValue(serviceName.getBytes(StandardCharsets.US_ASCII), os);
        SshString.writeValue(methodName.getBytes(StandardCharsets.US_ASCII), os);
        // The method data is written as is, with no length prefix, so it must already be in its
        // wire form. An empty array adds nothing.
        os.write(methodData);
    }

}
