/*
 * Keeps a registry that maps cipher names to Entry records, each holding a JCE transformation
 * string and a key size, and creates javax.crypto Cipher objects from them. Map keys are
 * upper-cased, so "aes128-cbc" and "AES128-CBC" name the same entry, while the Entry keeps the
 * name as given. Every lookup goes through findEntry, which checks that the name is present first.
 * Keyed ciphers get their key and IV from an IKeyFactory, with the IV sized to the cipher's block
 * size. A shared instance is created lazily by getGlobalInstance; other instances can be built
 * empty or copied from one another.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class CipherFactory {

    /**
     * Raw map from upper-cased name to Entry; every access upper-cases the name first.
     */
    private final HashMap entries;
    private static CipherFactory instance;
    private static final String[] strings;

    static {
        String[] __strings = new String[2];
        __strings[0] = decode("");
        __strings[1] = decode("");
        strings = __strings;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two shared instances.
     */
    public static synchronized CipherFactory getGlobalInstance() {
        CipherFactory result = instance;
        if (KeyPairSpec.callCount == 0) {
            if (result == null)
                instance = new CipherFactory();
            result = instance;
        }
        return result;
    }

    public CipherFactory() {
        entries = new HashMap();
    }

    /**
     * Copies only the map, so both factories share the same Entry objects; these cannot change,
     * since all Entry fields are final.
     */
    public CipherFactory(CipherFactory other) {
        entries = new HashMap();
        Checks.checkNotNull(other);
        entries.putAll(other.entries);
    }

    public void add(String name, String jceName, int keySize) {
        // Rejects a name already present in any letter case, using the label in strings[0].
        Checks.checkArgument(!contains(name), strings[0]);
        entries.put(name.toUpperCase(), new Entry(name, jceName, keySize));
    }

    public void remove(String name) {
        // Removing an absent name fails the same presence check that findEntry uses.
        Checks.checkArgument(contains(name), strings[1]);
        entries.remove(name.toUpperCase());
    }

    public void clear() {
        entries.clear();
    }

    public boolean contains(String name) {
        return entries.containsKey(name.toUpperCase());
    }

    /**
     * Returns an uninitialized cipher; the caller must call init before using it.
     */
    public Cipher createCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return findEntry(name).createCipher();
    }

    public Cipher createEncipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return findEntry(name).createCipher(keyFactory, Cipher.ENCRYPT_MODE);
    }

    public Cipher createDecipher(String name, IKeyFactory keyFactory) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return findEntry(name).createCipher(keyFactory, Cipher.DECRYPT_MODE);
    }

    public String getAlgorithm(String name) {
        return findEntry(name).getAlgorithm();
    }

    public int getKeySize(String name) {
        return findEntry(name).getKeySize();
    }

    /**
     * Fails with the strings[1] label for an unknown name, so the cast below always sees an Entry
     * stored by add.
     */
    private Entry findEntry(String name) {
        Checks.checkArgument(contains(name), strings[1]);
        return (Entry) entries.get(name.toUpperCase());
    }

    /**
     * Immutable description of one cipher; the algorithm name is derived once in the constructor.
     */
    public static class Entry {

        private final String name;
        private final String algorithm;
        private final String jceName;
        private final int keySize;
        private static final char separator = '/';
        private static final String keySizeLabel;

        static {
            keySizeLabel = decode("");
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

        public Entry(String name, String jceName, int keySize) {
            Checks.checkNotNull(name);
            Checks.checkNotNull(jceName);
            // A key size of 0 passes this minimum check, but a negative one does not.
            Checks.checkMinimum(keySize, 0L, keySizeLabel);
            this.name = name;
            this.jceName = jceName;
            this.keySize = keySize;
            // The algorithm is the text before the first '/', so "AES/CBC/NoPadding" gives "AES",
            // while a name with no slash such as "Blowfish" is used whole.
            int pos = this.jceName.indexOf(separator);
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
            // The cipher has to exist before init because its block size sets the IV length; for
            // AES, getBlockSize returns 16, so createIv(16) is requested. The key is built from
            // the derived algorithm and the key size.
            cipher.init(mode, keyFactory.createKey(this.algorithm, this.keySize), new IvParameterSpec(keyFactory.createIv(cipher.getBlockSize())));
            if (Checks.counter != 0) {
                KeyPairSpec.callCount = startCallCount + 1;
            }
            return cipher;
        }
    }
}
