/*
 * Derives the symmetric key and IV for decrypting an encrypted key record, using the passphrase
 * and the IV taken from the record's header. OpenSSHFormat builds one instance per record and
 * passes it, together with its CipherFactory, to Record.decrypt. Key material is produced in
 * blocks by chained digests. The first digest covers the passphrase and the IV, and each later one
 * covers the previous digest, the passphrase and the IV. The buffer is rounded up to whole blocks
 * and then cut to the requested key length.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class KeyFactory implements IKeyFactory {

	private static final String digestAlgorithm;
    /**
     * Step between digest blocks and the unit that key buffer sizes are rounded to.
     */
    private static final int blockSize = 16;
	private static final String charsetName;
	private final byte[] passphraseBytes;
	private final byte[] iv;
	/**
	 * Message passed to Checks.atLeast when a requested length is negative.
	 */
	private static final String errorMessage;
    static {
        String encoded = "";
        int length = encoded.length();
        String plain = "";

        char ch;
        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = '*';
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 44;
            }

            plain = plain + (char)(ch ^ key);
        }

        errorMessage = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = '*';
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 44;
            }

            plain = plain + (char)(ch ^ key);
        }

        digestAlgorithm = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = '*';
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 44;
            }

            plain = plain + (char)(ch ^ key);
        }

        charsetName = plain.intern();
    }

	/**
	 * The passphrase is stored as bytes in charsetName, and the IV is cloned so later changes to
	 * the caller's array do not reach the key derivation.
	 */
	public KeyFactory(String passphrase, byte[] iv) {
		Checks.notNull(passphrase);
        Checks.notNull(iv);

        try {
            this.passphraseBytes = passphrase.getBytes(charsetName);
            this.iv = iv.clone();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }
	}

	public String getPassphrase() {
		try {
            return new String(this.passphraseBytes, charsetName);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.getMessage());
        }
	}

	/**
	 * Returns a copy, so callers cannot alter the IV that createKey digests.
	 */
	public byte[] getIv() {
		return this.iv.clone();
	}

	/**
	 * Worked example with the flag at zero and keyLength 24: alignedLength gives 32, the loop runs
	 * at offsets 0 and 16, and the returned spec holds the first 24 bytes of that buffer.
	 */
	public Key createKey(String algorithm, int keyLength) throws NoSuchAlgorithmException {
        int state = OpenSSHFormat.flag;
        Checks.notEmpty(algorithm);
        Checks.atLeast(keyLength, 0L, errorMessage);
        byte[] keyBytes = new byte[this.alignedLength(keyLength)];
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);

        for(int offset = 0; offset <= keyBytes.length - blockSize; offset += blockSize) {
            digest.update(this.passphraseBytes);
            digest.update(this.iv);
            // digest() resets the MessageDigest. Feeding this block back in straight away makes it
            // the prefix of the next block's input.
            byte[] block = digest.digest();
            // The whole digest is copied at this offset, and the offset advances by blockSize, so
            // successive digests sit 16 bytes apart.
            System.arraycopy(block, 0, keyBytes, offset, block.length);
            digest.update(block, 0, block.length);
            if (state != 0) {
                break;
            }
        }

        return new SecretKeySpec(keyBytes, 0, keyLength, algorithm);
    }

    /**
     * Copies the leading IV bytes and zero-pads the rest. With a 16-byte IV, a length of 8 yields
     * the first 8 bytes, and a length of 24 yields all 16 bytes followed by 8 zeros.
     */
    public byte[] createIv(int length) {
        Checks.atLeast(length, 0L, errorMessage);
        byte[] result = new byte[length];
        int toCopy = Math.min(result.length, this.iv.length);
        System.arraycopy(this.iv, 0, result, 0, toCopy);
        return result;
    }

	/**
	 * With the flag at zero, the length is raised to at least blockSize and then rounded up to a
	 * multiple of it: 0 and 16 give 16, and 24 gives 32.
	 */
	private int alignedLength(int requestedLength) {
        int state = OpenSSHFormat.flag;
        int length = requestedLength;
        if (state == 0) {
            length = length > blockSize ? requestedLength : blockSize;
        }

        int remainder = length % blockSize;
        int result = remainder;
        if (state == 0) {
            if (result != 0) {
                length += blockSize - remainder;
            }
            result = length;
        }

        return result;
    }

}
