package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;

/**
 * A private key file format.
 */
public interface KeyPairFormat {

    /**
     * Reads a key pair from the contents of a key file.
     *
     * @param raw
     *            the file contents.
     * @param passphrase
     *            the passphrase that decrypts the key.
     * @return the key pair.
     * @throws FormatException
     *             if the contents are not a key of this format.
     */
    KeyPair restoreKeyPair(byte[] raw, String passphrase) throws FormatException;

}
