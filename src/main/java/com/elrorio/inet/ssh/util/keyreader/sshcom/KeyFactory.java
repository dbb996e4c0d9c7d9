/*
 * Derives symmetric keys from a passphrase for the key blob's cipher. The passphrase is stored as
 * bytes in the charset constant at construction. createKey fills a buffer block by block, each
 * 16-byte block coming from a digest over the passphrase followed by all bytes derived so far, and
 * returns the first length bytes as a SecretKeySpec. createIv returns zero-filled arrays of the
 * requested size.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

    private static final String digestAlgorithm = decode("");
    /**
     * Bytes taken from each digest call; arraycopy needs the digest output to be at least this
     * long.
     */
    private static final int blockSize = 16;
    
    private static final String errorMessage = decode("");
    
    private static final String charset = decode("");
    
    private final byte[] passphraseBytes;

    // Restores a string stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    public KeyFactory(String passphrase) {
        Checks.checkNotNull(passphrase);
        try {
            // Converted once so every createKey call hashes the same bytes; an unsupported charset
            // becomes an unchecked RuntimeException carrying only its message.
            this.passphraseBytes = passphrase.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
  
    public String getPassphrase() {
        try {
            // Decodes the stored bytes with the same charset used in the constructor.
            return new String(passphraseBytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public Key createKey(String algorithm, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            // Rounded up to whole blocks so the loop can always copy a full block.
            byte[] keyData = new byte[paddedLength(length)];
            
            // Example for length 24: paddedLength gives 32, block 0 is the digest of the
            // passphrase, block 1 the digest of the passphrase plus block 0, and the loop stops
            // once the offset reaches 32, above 32-16.
            for (int nextBlockOffset = 0; nextBlockOffset <= keyData.length-blockSize; nextBlockOffset = nextBlockOffset+blockSize) {
                digest.update(passphraseBytes);
                // Only the bytes already filled (0 up to nextBlockOffset) are fed in, chaining
                // each block to those before it; digest() resets the digest for the next pass.
                digest.update(keyData, 0, nextBlockOffset);
                byte[] keyFragment = digest.digest();
                System.arraycopy(keyFragment, 0, keyData, nextBlockOffset, blockSize);
            }
            
            // Only the first length bytes become the key, so the padding tail is dropped; any
            // failure, such as an unknown digest name, is rethrown unchecked with its message.
            return new SecretKeySpec(keyData, 0, length, algorithm); 
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public byte[] createIv(int length) {
        // the IV is all zeros
        Checks.checkNotLess(length, 0L, errorMessage);
        return new byte[length];
    }
    
    private int paddedLength(int length) {
        // Lengths up to 16 become 16, and larger ones round up to the next multiple of 16: 17
        // gives 32, while 32 stays 32.
        int paddedLength = length > blockSize ? length : blockSize;
        int remainder = paddedLength % blockSize;
        if (remainder != 0)
            paddedLength += (blockSize-remainder);
        return paddedLength;
    }
   
}
