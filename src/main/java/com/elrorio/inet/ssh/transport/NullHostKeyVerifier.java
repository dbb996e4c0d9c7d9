package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.security.PublicKey;

/**
 * Host key verifier that trusts every key.
 */
public class NullHostKeyVerifier implements HostKeyVerifier {

    public boolean verify(String host, int port, String keyAlgorithm, PublicKey key) {
        return true;
    }

}
