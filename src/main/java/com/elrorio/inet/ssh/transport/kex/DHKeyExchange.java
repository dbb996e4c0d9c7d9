/*
 * Runs the client side of a Diffie-Hellman key exchange and fills in the inherited shared secret
 * and exchange hash. It sends e = g^x mod p and reads the server's reply with f, the host key blob
 * and a signature. It computes K = f^x mod p and hashes the session's version strings, both
 * KEXINIT payloads, the host key, e, f and K into H. It then checks the server's signature over H
 * with the decoded host key. Only after that does it hand the key to the transport's host key
 * check.
 */
package com.elrorio.inet.ssh.transport.kex;

import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.ssh.transport.TransportException;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhReply;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Diffie-Hellman key exchange (RFC 4253, 8) over the 2048-bit MODP group of
 * RFC 3526 with SHA-1.
 */
public class DHKeyExchange extends KeyExchange {

    /**
     * The prime modulus: e, f and K are all reduced mod P, and f is range-checked against it.
     */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
            + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
            + "F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
            + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E8603"
            + "9B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    private static final BigInteger G = BigInteger.valueOf(2);

    public DHKeyExchange(Transport transport) {
        super(transport);
    }

    public void run() throws IOException {
        // Registered before the init message goes out, so the reply can be decoded as
        // SshMsgKexDhReply when it arrives.
        transport.registerMessage(SshMsgKexDhReply.TYPE, SshMsgKexDhReply.class);

        // x in [2, (p - 1) / 2)
        BigInteger x = new BigInteger(P.bitLength() - 2, new SecureRandom()).add(G);
        BigInteger e = G.modPow(x, P);
        transport.sendMessage(new SshMsgKexDhInit(e));

        SshMsgKexDhReply reply = (SshMsgKexDhReply) transport.expectMessage(SshMsgKexDhReply.class);
        BigInteger f = reply.getF();
        // Rejects f outside the open range (1, p-1). Both f = 1 and f = p-1 would make K take only
        // the values 1 or p-1, whatever x is.
        if (f.compareTo(BigInteger.ONE) <= 0 || f.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            throw new TransportException("Invalid server DH value f");
        }
        sharedSecret = f.modPow(x, P);

        // H's input is built in a fixed order: client then server version, client then server
        // KEXINIT payload, host key blob, then e, f and K as mpints. Any change in order or
        // encoding changes H and breaks the signature check.
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        SshString.writeValue(transport.getClientVersion().getBytes(StandardCharsets.US_ASCII), h);
        SshString.writeValue(transport.getServerVersion().getBytes(StandardCharsets.US_ASCII), h);
        SshString.writeValue(transport.getAlgorithmSuite().getClientInitMsg().getPayload(), h);
        SshString.writeValue(transport.getAlgorithmSuite().getServerInitMsg().getPayload(), h);
        SshString.writeValue(reply.getServerHostKey(), h);
        SshMpint.writeBigIntegerTo(e, h);
        SshMpint.writeBigIntegerTo(f, h);
        SshMpint.writeBigIntegerTo(sharedSecret, h);
        exchangeHash = createDigest().digest(h.toByteArray());

        KeyFormat format = transport.getHostKeyFormat();
        PublicKey hostKey = format.getKeyFrom(reply.getServerHostKey());
        // The signature is checked before the host key is trusted. A bad signature throws
        // KeyFormatException and checkHostKey is never reached.
        format.verifySignature(format.getSignatureFrom(reply.getSignature()), exchangeHash, hostKey);
        transport.checkHostKey(format.getAlgorithm(), hostKey);
    }

    /**
     * Returns a new SHA-1 instance on each call, so callers never share digest state; the lack of
     * SHA-1 is reported as a TransportException.
     */
    public MessageDigest createDigest() throws TransportException {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new TransportException(e);
        }
    }

}
