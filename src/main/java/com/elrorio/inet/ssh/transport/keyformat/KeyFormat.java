package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.util.Checks;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An SSH public key algorithm: the wire encodings of its keys and signatures,
 * signing and checking signatures.
 */
public abstract class KeyFormat {

    public static boolean flag;

    /**
     * The SSH name, fixed at construction and returned by getAlgorithm; RSAKeyFormat sets
     * "ssh-rsa".
     */
    private final String algorithm;

    /**
     * Subclasses pass their SSH name; it must not be null.
     */
    protected KeyFormat(String algorithm) {
        Checks.checkNotNull(algorithm);
        this.algorithm = algorithm;
    }

    /**
     * @return the SSH name of the algorithm.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Decodes a public key blob.
     */
    public abstract PublicKey getKeyFrom(byte[] encKey) throws KeyFormatException;

    /**
     * Encodes a public key as a blob.
     */
    public abstract byte[] format(PublicKey key) throws KeyFormatException;

    /**
     * Turns an SSH signature blob into the form <code>verifySignature</code> takes.
     */
    public abstract byte[] getSignatureFrom(byte[] encSignature) throws KeyFormatException;

    /**
     * Signs data and returns the SSH signature blob.
     */
    public abstract byte[] sign(byte[] data, PrivateKey privateKey) throws KeyFormatException;

    /**
     * Checks a signature returned by <code>getSignatureFrom</code>.
     *
     * @throws KeyFormatException
     *             if the signature does not match.
     */
    public abstract void verifySignature(byte[] signature, byte[] data, PublicKey pubKey)
            throws KeyFormatException;

    /**
     * Makes a new key pair of this algorithm.
     */
    public abstract KeyPair generateKeyPair() throws KeyFormatException;

}
