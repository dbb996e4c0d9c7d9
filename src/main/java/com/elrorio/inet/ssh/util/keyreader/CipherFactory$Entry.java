package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class CipherFactory$Entry {

    private final String name;
    private final String algorithm;
    private final String jceName;
    private final int keySize;
    private static final char separator = '/';
    private static final String strings;

    static {
        strings = decode("");
    }

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public CipherFactory$Entry(String name, String jceName, int keySize) {
        Checks.checkNotNull(name);
        Checks.checkNotNull(jceName);
        Checks.checkMinimum(keySize, 0L, strings);
        this.name = name;
        this.jceName = jceName;
        this.keySize = keySize;
        int pos = this.jceName.indexOf('/');
        this.algorithm = pos >= 0 ? this.jceName.substring(0, pos) : this.jceName;
    }

    public String getName() {
        return this.name;
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public String getJceName() {
        return this.jceName;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(this.jceName);
    }

    public Cipher createCipher(IKeyFactory keyFactory, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        int startCallCount = KeyPairSpec.callCount;
        Cipher cipher = Cipher.getInstance(this.jceName);
        cipher.init(mode, keyFactory.createKey(this.algorithm, this.keySize), new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize())));
        if (Checks.counter != 0) {
            KeyPairSpec.callCount = startCallCount + 1;
        }
        return cipher;
    }
}
