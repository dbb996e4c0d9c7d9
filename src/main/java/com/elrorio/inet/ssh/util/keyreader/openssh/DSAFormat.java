/*
 * Reads a DSA key pair out of the plain body of a key record. OpenSSHFormat handles the marker
 * lines, the headers, decryption and Base64, and then calls restoreKeyPair here with the body
 * bytes. Those bytes are read field by field through DataReader: a tag byte, then a
 * length-prefixed integer. The p, q, g, y and x values end up in a public and a private key spec.
 * getAlgorithm supplies the name that OpenSSHFormat looks for in the begin and end marker lines.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends OpenSSHFormat {

	/**
	 * Set once in the static block, where each char of the encoded text is XOR-ed with one of five
	 * keys picked by its index modulo 5. The same value also labels the returned KeyPairSpec.
	 */
	private static final String algorithmName;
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
                    key = 17;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 101;
            }

            plain = plain + (char)(ch ^ key);
        }

        algorithmName = plain.intern();
    }

    @Override
    protected String getAlgorithm() {
		return algorithmName;
	}

	@Override
	protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
		int state = flag;
        // The first tag byte and the outer length are consumed but never checked, so each field
        // after them is read purely by its position.
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        reader.readByte();
        reader.readLength();
        // the leading integer is read but not used
        reader.readByte();
        reader.readBigInteger();
        // Each field is a tag byte followed by a length-prefixed integer. The fields must come in
        // the order p, q, g, y, x, because no tag is compared.
        reader.readByte();
        BigInteger p = reader.readBigInteger();
        reader.readByte();
        BigInteger q = reader.readBigInteger();
        reader.readByte();
        BigInteger g = reader.readBigInteger();
        reader.readByte();
        BigInteger y = reader.readBigInteger();
        reader.readByte();
        BigInteger x = reader.readBigInteger();
        // The public spec pairs y with the domain values p, q and g, and the private spec pairs x
        // with the same three.
        KeyPairSpec spec = new KeyPairSpec(algorithmName, new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(x, p, q, g));
        // A nonzero shared flag only adds one to Checks.counter; the spec returned is the same
        // either way.
        if (state != 0) {
            int count = Checks.counter;
            count = count + 1;
            Checks.counter = count;
        }

        return spec;
	}

}
