/*
 * Turns the key-pair blob of an SSHComFormat record into RSA public and private key specs.
 * restoreKeyPair unwraps the length-prefixed string inside the record's key-pair data and reads
 * three mpints from it in the order e, d, n. It pairs n with e for the public spec and n with d
 * for the private spec.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RSAFormat extends SSHComFormat {
    
    /**
     * Decoded once at class load; getAlgorithm and each KeyPairSpec built by restoreKeyPair share
     * this instance.
     */
    private static final String algorithmName = decode("");

    // Restores a string stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // XORs each char with the key chosen by its index mod 5, using a key sequence of its own;
        // applying it twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 58;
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
        // Only the inner string is parsed, so any bytes after it in the record data are ignored.
        subreader = new DataReader(new ByteArrayInputStream(subreader.readStringAsByteArray()));
        BigInteger e = subreader.readMpint();
        BigInteger d = subreader.readMpint();
        BigInteger n = subreader.readMpint();
        // The specs take the modulus first, so n leads here even though it is read last.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);
        RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(n, d);
		return new KeyPairSpec(algorithmName, publicKeySpec, privateKeySpec);
    }

}
