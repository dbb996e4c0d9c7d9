/*
 * Base for FTP requests: subclasses report isValid and run execute against a
 * ClientProtocolInterpreter. The helpers let execute reject a reply by its leading text and check
 * validity through Checks.checkState.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

public abstract class AbstractRequest {

    private static final String assertionMessage = "".intern();

    public abstract boolean isValid();

    public abstract void execute(ClientProtocolInterpreter clientProtocolInterpreter) throws FtpException;

    protected void assertIsPositive(String reply) throws FtpException {
        // A reply starting with either prefix is thrown as FtpException carrying the full reply
        // text.
        if (reply.startsWith("".intern()) || reply.startsWith("".intern())) {
            throw new FtpException(reply);
        }
    }

    protected void assertIsValid() {
        Checks.checkState(isValid(), assertionMessage);
    }
}
