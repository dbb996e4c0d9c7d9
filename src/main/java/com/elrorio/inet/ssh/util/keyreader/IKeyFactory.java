package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the key and the initial vector that decrypt a private key file.
 */
public interface IKeyFactory {

    /**
     * Both the key and the IV go to CipherFactory.createDecipher in Record.decrypt.
     */
    Key createKey(String algorithm, int keyLength) throws NoSuchAlgorithmException;

    byte[] createIv(int length);

}
