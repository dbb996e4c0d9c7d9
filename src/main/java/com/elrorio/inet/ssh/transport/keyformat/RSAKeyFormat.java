/*
 * Converts ssh-rsa public keys and signatures between SSH wire blobs and JCA objects, and signs
 * and verifies with SHA1withRSA. A key blob is the name string followed by the mpints e and n; a
 * signature blob is the name string followed by the raw signature string. getKeyFrom and
 * getSignatureFrom check the leading name through readName, then decode the rest. The result of
 * getSignatureFrom is what verifySignature takes. Failures of any kind come out as
 * KeyFormatException.
 */
package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The <code>ssh-rsa</code> public key algorithm (RFC 4253, 6.6).
 */
public class RSAKeyFormat extends KeyFormat {

    public static final String ALGORITHM = "ssh-rsa";
    public static final String JAVA_ALGORITHM = "RSA";

    private static final String signatureAlgorithm = "SHA1withRSA";

    public RSAKeyFormat() {
        super(ALGORITHM);
    }

    @Override
    public PublicKey getKeyFrom(byte[] encKey) throws KeyFormatException {
        Checks.requireNonNull(encKey);
        try {
            InputStream in = new ByteArrayInputStream(encKey);
            readName(in);
            // The blob stores e before n. RSAPublicKeySpec takes (modulus, exponent), hence the
            // swapped order below.
            BigInteger e = SshMpint.readBigIntegerFrom(in);
            BigInteger n = SshMpint.readBigIntegerFrom(in);
            return KeyFactory.getInstance(JAVA_ALGORITHM).generatePublic(new RSAPublicKeySpec(n, e));
        } catch (KeyFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] format(PublicKey key) throws KeyFormatException {
        // Only RSAPublicKey exposes the exponent and modulus written below; other keys fail here,
        // and so does null, since instanceof is false for it.
        if (!(key instanceof RSAPublicKey)) {
            throw new KeyFormatException("Not an RSA public key: " + key);
        }
        RSAPublicKey rsaKey = (RSAPublicKey) key;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SshString.writeValue(ALGORITHM.getBytes(StandardCharsets.US_ASCII), out);
            SshMpint.writeBigIntegerTo(rsaKey.getPublicExponent(), out);
            SshMpint.writeBigIntegerTo(rsaKey.getModulus(), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] getSignatureFrom(byte[] encSignature) throws KeyFormatException {
        Checks.requireNonNull(encSignature);
        try {
            InputStream in = new ByteArrayInputStream(encSignature);
            readName(in);
            // Returns only the raw signature bytes, with the name stripped. Any bytes after the
            // signature string are left unread.
            return SshString.readValue(in);
        } catch (KeyFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey) throws KeyFormatException {
        Checks.requireNonNull(data);
        Checks.requireNonNull(privateKey);
        try {
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(privateKey);
            signature.update(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SshString.writeValue(ALGORITHM.getBytes(StandardCharsets.US_ASCII), out);
            // The blob mirrors the one getSignatureFrom reads: the name string, then the raw
            // SHA1withRSA signature as a string.
            SshString.writeValue(signature.sign(), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public void verifySignature(byte[] signature, byte[] data, PublicKey pubKey) throws KeyFormatException {
        boolean valid;
        try {
            Signature rsa = Signature.getInstance(signatureAlgorithm);
            rsa.initVerify(pubKey);
            rsa.update(data);
            // A signature that merely mismatches gives false and is reported below. Malformed
            // input or a wrong key type throws and is wrapped here instead.
            valid = rsa.verify(signature);
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
        if (!valid) {
            throw new KeyFormatException("Invalid " + ALGORITHM + " signature");
        }
    }

    @Override
    public KeyPair generateKeyPair() throws KeyFormatException {
        try {
            // The key size is the provider's default for RSA.
            return KeyPairGenerator.getInstance(JAVA_ALGORITHM).generateKeyPair();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    /**
     * Consumes the leading name string and throws unless it equals ssh-rsa exactly, case included.
     */
    private static void readName(InputStream in) throws Exception {
        String name = new String(SshString.readValue(in), StandardCharsets.US_ASCII);
        if (!name.equals(ALGORITHM)) {
            throw new KeyFormatException("Not an " + ALGORITHM + " blob: " + name);
        }
    }

}
