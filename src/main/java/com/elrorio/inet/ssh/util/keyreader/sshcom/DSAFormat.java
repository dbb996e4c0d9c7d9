/*
 * Turns the key-pair blob of an SSHComFormat record into DSA public and private key specs.
 * restoreKeyPair opens the record's key-pair data, takes the length-prefixed string inside it as a
 * second stream, skips one mpint, then reads p, g, q, y and x in that order. p, q and g go into
 * both specs, and the returned KeyPairSpec carries the same algorithmName that getAlgorithm
 * reports.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends SSHComFormat {
    
    /**
     * Computed once at class load; getAlgorithm returns this instance and restoreKeyPair stamps it
     * on the KeyPairSpec it builds.
     */
    private static final String algorithmName = decode("");

    // Restores a string stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the key picked by its index mod 5, so index 7 uses the case 2
        // key; running the loop twice gives back the input, and interning lets equal results share
        // one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected String getAlgorithm() {
        return algorithmName;
    }
    
    @Override
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader subreader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // The outer data holds one length-prefixed string whose contents become the stream the
        // mpints come from, so bytes after that string are never read.
        subreader = new DataReader(new ByteArrayInputStream(subreader.readStringAsByteArray()));
        // the leading value is not used
        subreader.readMpint();
        // Read order is p, g, q, then y and x, while the spec constructors take the key value
        // first and then p, q, g.
        BigInteger p = subreader.readMpint();
        BigInteger g = subreader.readMpint();
        BigInteger q = subreader.readMpint();
        BigInteger y = subreader.readMpint();
        BigInteger x = subreader.readMpint();
        DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(y, p, q, g);
        DSAPrivateKeySpec privateKeySpec = new DSAPrivateKeySpec(x, p, q, g);
		return new KeyPairSpec(algorithmName, publicKeySpec, privateKeySpec);
    }
    
}
