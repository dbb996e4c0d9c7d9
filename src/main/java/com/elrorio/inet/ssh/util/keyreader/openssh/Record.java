package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.security.GeneralSecurityException;

/**
 * The parts of a PEM private key file: its key algorithm, the
 * <code>Proc-Type</code> and <code>DEK-Info</code> headers, and the decoded body.
 */
public class Record {

    private final String algorithm;
    private final String procType;
    private final String dekInfo;
    private final byte[] iv;
    private final byte[] keyPairData;

    public Record(String algorithm, String procType, String dekInfo, byte[] iv, byte[] keyPairData) {
        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(procType);
        Checks.checkNotNull(dekInfo);
        Checks.checkNotNull(iv);
        Checks.checkNotNull(keyPairData);

        this.algorithm = algorithm;
        this.procType = procType;
        this.dekInfo = dekInfo;
        // Copied here and in the getters, so changes to the caller's arrays never reach the
        // record.
        this.iv = iv.clone();
        this.keyPairData = keyPairData.clone();
    }

    /**
     * @return <code>true</code> if the file has a <code>Proc-Type</code> header.
     */
    public boolean isEncrypted() {
        // An empty procType means plain data; decrypt leaves it empty in its result.
        return procType.length() != 0;
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }

    /**
     * Decrypts the body with the cipher the <code>DEK-Info</code> header names.
     */
    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory) throws GeneralSecurityException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        if (!isEncrypted()) {
            // A plain record comes back unchanged, not as a copy.
            return this;
        }
        byte[] data = cipherFactory.createDecipher(dekInfo, keyFactory).doFinal(keyPairData);
        // The result has an empty procType, so calling decrypt on it again returns it unchanged;
        // dekInfo and iv are kept.
        return new Record(algorithm, "", dekInfo, iv, data);
    }

}
