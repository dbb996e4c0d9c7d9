package com.elrorio.inet.ssh.transport;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AlgorithmFactory$CipherEntry {

    public final String javaAlgorithm;

    public final int keyLength;

    public final int blockLength;

    final AlgorithmFactory factory;

    public AlgorithmFactory$CipherEntry(AlgorithmFactory factory, String javaAlgorithm, int keyLength) {
        super();

        this.factory = factory;
        this.javaAlgorithm = javaAlgorithm;
        this.keyLength = keyLength;

        blockLength = computeBlockLength();
    }

    public Cipher createCipher(byte[] bKey, byte[] iv,
            int direction) throws TransportException {
        if (javaAlgorithm.equals(decode(""))) {
            return new NullCipher();
        }
        try {
            Cipher cipher;

            if (AlgorithmFactory.providerOf(factory) != null) {
                cipher = Cipher.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
            } else {
                cipher = Cipher.getInstance(javaAlgorithm);
            }

            initCipher(cipher, direction, bKey, iv);

            return cipher;
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    private int computeBlockLength() {
        if (javaAlgorithm.equals(decode(""))) {
            return new NullCipher().getBlockSize();
        }
        try {
            Cipher cipher;
            if (AlgorithmFactory.providerOf(factory) != null) {
                cipher = Cipher.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
            } else {
                cipher = Cipher.getInstance(javaAlgorithm);
            }

            return cipher.getBlockSize();
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    decode("") + javaAlgorithm);
        }
    }

    private void initCipher(Cipher cipher, int direction, byte[] bKey, byte[] iv) throws Exception {
        // The key algorithm is the transformation without its mode and padding parts.
        String algName = cipher.getAlgorithm();
        algName = algName.toUpperCase();
        int pos = algName.indexOf('/');
        if (pos > 0) {
            algName = algName.substring(0, pos);
        }

        Key key = new SecretKeySpec(bKey, algName);

        // Algorithms listed as taking no IV are initialised without one.
        AlgorithmParameterSpec spec = AlgorithmFactory.getNoIvCiphers().contains(algName)
                ? null : new IvParameterSpec(iv);

        cipher.init(direction, key, spec);
    }

    private static char decodeChar(char ch, char key) {
        return (char) (ch ^ key);
    }

    private static String decode(final String data) {
        char[] result = data.toCharArray();
        for (int i = 0, s = result.length; i < s; i++) {
            switch(i % 5) {
                case 0 : result[i] = decodeChar(result[i], (char) 0x06);
                    break;
                case 1 : result[i] = decodeChar(result[i], (char) 0x5a);
                    break;
                case 2:  result[i] = decodeChar(result[i], (char) 0x78);
                    break;
                case 3:  result[i] = decodeChar(result[i], (char) 0x5f);
                    break;
                default: result[i] = decodeChar(result[i], (char) 0x03);
            }
        }
        return new String(result).intern();
    }

}
