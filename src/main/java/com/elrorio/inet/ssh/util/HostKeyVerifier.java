package com.elrorio.inet.ssh.util;

import java.io.Serializable;
import java.security.PublicKey;

/**
 * Decides whether the host key a server shows during key exchange is trusted.
 */
public interface HostKeyVerifier extends Serializable {

    /**
     * @param host
     *            the SSH server's host name.
     * @param port
     *            the SSH server's port.
     * @param keyAlgorithm
     *            the SSH name of the host key algorithm.
     * @param key
     *            the server's host key.
     * @return <code>true</code> if the key is trusted.
     */
    boolean verify(String host, int port, String keyAlgorithm, PublicKey key);

}
