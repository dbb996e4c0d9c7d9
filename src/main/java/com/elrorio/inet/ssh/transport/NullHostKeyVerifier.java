package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.security.PublicKey;

/**
 * Host key verifier that trusts no key: the default of the convenience
 * constructors of <code>SshParameters</code>. To connect, set a verifier
 * that checks the server's key with <code>setHostKeyVerifier</code>.
 */
public class NullHostKeyVerifier implements HostKeyVerifier {

    /**
     * Rejects every key, so TransportClient.checkHostKey always throws while this verifier is set.
     */
    public boolean verify(String host, int port, String keyAlgorithm, PublicKey key) {
        return false;
    }

}
