/*
 * Base connection strategy: creates an unprotected client carrying the owner's CCC-shutdown
 * setting and certificate verifier, and logs in with user, password and optional account. The
 * other strategies extend it and reuse its login step.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Logger2;

import javax.net.ssl.SSLContext;

class Ftps$DefaultStrategy implements Ftps$ConnectionStrategy {

    public void authenticate(FtpsClient client, String username, String password, String accountInfo) throws FtpException {
        // The password is sent only when the USER reply code exceeds 300: a 331 reply sends it, a
        // 230 reply skips it.
        if (client.userName(username).getCode() > 300) {
            client.password(password);
        }
        // A null account means no account command is sent.
        if (accountInfo != null) {
            client.account(accountInfo);
        }
    }

    public FtpsClient createClient(Ftps source, ConnectionParameters conn, SSLContext context, String[] cipherSuites,
            Logger2 logger) throws FtpException {
        // The client starts without protection; strategies that need TLS from the first byte
        // override this method.
        FtpsClient client = FtpsClient.createUnprotected(source, conn, context, cipherSuites, logger);

        client.setShutdownCCC(source.getShutdownCCC());
        client.setFtpsCertificateVerifier(source.getFtpsCertificateVerifier());
        return client;
    }

    Ftps$DefaultStrategy() {
    }
}
