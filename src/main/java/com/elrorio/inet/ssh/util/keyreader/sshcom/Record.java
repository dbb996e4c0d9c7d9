/*
 * Holds one parsed key-file entry: the key algorithm name, the name of the cipher applied to the
 * key-pair bytes, a map of named comments and the key-pair bytes themselves. The constructor
 * copies the map and the array, and getKeyPairData hands out a copy, so callers cannot alter the
 * stored bytes. decrypt and encrypt leave the record unchanged and return a new Record whose
 * cipher name is NO_ENCRYPTION or the given name. isEncrypted compares that name with
 * NO_ENCRYPTION, ignoring case.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Checks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Record {
    
    /**
     * Marks an unencrypted payload; decrypt stamps it on its result, so decrypted records report
     * isEncrypted as false.
     */
    public static final String NO_ENCRYPTION = decode("");
    
    private final String algorithm;
    private final String encryptionAlgorithm;
    /**
     * Raw map of comment names to values; getComment casts each value to String, so a non-String
     * value from the caller throws ClassCastException on lookup.
     */
    private final Map comments;
    private final byte[] keyPairData;

    /**
     * toString puts index 2 between the algorithm and the state, then adds index 0 when encrypted
     * and index 1 when not.
     */
    private static final String[] labels = {
            decode(""),
            decode(""),
            decode("")
    };

    // Restores a string stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the key for its index mod 5; running the same loop again gives
        // back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    public Record(String algorithm, String encryptionAlgorithm, Map comments, byte[] keyPairData) {
        Checks.checkNotNull(algorithm);
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(comments);
        Checks.checkNotNull(keyPairData);
        
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // Copies keep later changes to the caller's map or array from reaching this record.
        this.comments = new HashMap(comments);
        this.keyPairData = keyPairData.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }
    
    public boolean isEncrypted() {
        return !encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }
    
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
    
    public String getComment(String name) {
        return (String) comments.get(name);
    }
    
    public Iterator comments() {
        // Names come in HashMap order, which is unspecified, and calling remove on the iterator
        // deletes from this record's own map.
        return comments.keySet().iterator();
    }
    
    public byte[] getKeyPairData() {
        return keyPairData.clone();
    }
    
    public Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException {
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);

        // A plain record is returned as is, so decrypting twice does no cipher work and yields the
        // same instance.
        if (!isEncrypted())
        	return this;
        	
        try {
            // The key factory is handed to the cipher factory to set up the decipher; any
            // exception from building or running it becomes a FormatException with only the
            // message.
            byte[] keyPairData = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(this.keyPairData);
            return new Record(algorithm, NO_ENCRYPTION, comments, keyPairData);
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }
    
    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException {
        Checks.checkNotNull(encryptionAlgorithm);
        Checks.checkNotNull(cipherFactory);
        Checks.checkNotNull(keyFactory);
        
        try {
            byte[] keyPairData = cipherFactory.createEncipher(encryptionAlgorithm, keyFactory).doFinal(this.keyPairData);
            // The new record carries the given cipher name, which decrypt later passes back to the
            // cipher factory to build the matching decipher.
            return new Record(algorithm, encryptionAlgorithm, comments, keyPairData);
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }
    
    @Override
    public String toString() {
        // Example: an encrypted record prints the algorithm, then labels[2], then labels[0].
        return algorithm+labels[2]+(isEncrypted() ? labels[0] : labels[1]);
    }
   
}
