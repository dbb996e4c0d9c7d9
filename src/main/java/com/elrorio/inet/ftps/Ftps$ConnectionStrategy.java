/*
 * Interface through which Ftps makes its control-channel client and runs the login sequence, so
 * each security variant can change how the client is built and what happens around login.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Logger2;

import javax.net.ssl.SSLContext;

public interface Ftps$ConnectionStrategy {

    /**
     * Sends the login commands on an already created client; failures are reported as
     * FtpException.
     */
    void authenticate(FtpsClient client, String username, String password, String account) throws FtpException;

    /**
     * Builds the client for one connection from the owner's parameters, SSL context, cipher suites
     * and logger.
     */
    FtpsClient createClient(Ftps ftps, ConnectionParameters connection, SSLContext context,
                            String[] cipherSuites, Logger2 logger) throws FtpException;
}
