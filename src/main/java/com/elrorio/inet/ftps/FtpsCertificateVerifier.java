package com.elrorio.inet.ftps;

/**
 * Decides whether a secured control connection may be used. The connection strategies ask it
 * after the TLS handshake and before the user logs in; a refusal ends the connect.
 */
public interface FtpsCertificateVerifier
{
    /**
     * @return <code>true</code> to go on with the login, <code>false</code> to refuse the server.
     */
    boolean authorized();
}
