/*
 * Runs the SSH transport layer over a MessageWriter and MessageReader that a subclass creates:
 * incoming payloads become messages through a table from type numbers to classes, transport-level
 * messages are handled here by dispatch and hidden from callers, and exchangeKeys negotiates
 * algorithms, runs the key exchange and installs the derived keys in each stream. Subclasses must
 * set writer and reader before any send or receive and must supply checkHostKey.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.transport.messages.TransportDispatchable;
import com.elrorio.inet.ssh.transport.messages.TransportMessageDispatcher;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The SSH transport layer (RFC 4253) over a pair of streams: binary packets,
 * key exchange with the algorithms of an <code>AlgorithmFactory</code>, and
 * the messages of the layer itself.
 */
public abstract class Transport implements TransportMessageDispatcher {

    /**
     * Level passed to each negotiated compression algorithm when exchangeKeys installs it.
     */
    private static final int compressionLevel = 6;

    protected final AlgorithmFactory algorithmFactory;

    /**
     * Maps Integer message types to the classes that parse them; a type with no entry is read as
     * SshMsgUnknown and answered with SSH_MSG_UNIMPLEMENTED, and registering a type again replaces
     * its earlier class.
     */
    private final Map messageClasses = Collections.synchronizedMap(new HashMap());

    protected MessageWriter writer;

    protected MessageReader reader;

    protected String clientVersion;

    protected String serverVersion;

    protected AlgorithmSuite algorithmSuite;

    protected byte[] sessionId;

    protected Transport(AlgorithmFactory algorithmFactory) {
        Checks.notNull(algorithmFactory);
        this.algorithmFactory = algorithmFactory;

        // Ignore and unimplemented messages can arrive at any time, so they are parseable from the
        // start; other types are registered just before they are expected.
        registerMessage(SshMsgIgnore.TYPE, SshMsgIgnore.class);
        registerMessage(SshMsgUnimplemented.TYPE, SshMsgUnimplemented.class);
    }

    /**
     * Sets the class that reads incoming messages of a type, replacing any
     * class set before.
     */
    public void registerMessage(int type, Class messageClass) {
        messageClasses.put(Integer.valueOf(type), messageClass);
    }

    public void sendMessage(Message message) throws IOException {
        writer.writeMessage(message);
    }

    /**
     * Reads the next message.
     *
     * @return the message, or <code>null</code> if the transport layer has
     *         handled it itself.
     */
    public Message receiveMessage() throws IOException {
        byte[] payload = reader.readMessage();
        int type = payload[0] & 0xFF;
        Class messageClass = (Class) messageClasses.get(Integer.valueOf(type));

        // An unregistered type keeps the bytes after its type byte.
        Message message = messageClass == null
                ? new SshMsgUnknown(type, Arrays.copyOfRange(payload, 1, payload.length))
                : Message.readFrom(new ByteArrayInputStream(payload, 1, payload.length - 1), messageClass);
        // The id is the packet's sequence number, which onSshMsgUnknown sends back in
        // SSH_MSG_UNIMPLEMENTED.
        message.setId(reader.getLastSequence());

        // Messages that support dispatch are offered to this object; when accept returns true the
        // message counts as handled and null is returned instead.
        if (message instanceof TransportDispatchable && ((TransportDispatchable) message).accept(this)) {
            return null;
        }
        return message;
    }

    /**
     * Reads messages up to the next one not handled by the transport layer,
     * which must be of the given class.
     */
    public Message expectMessage(Class messageClass) throws IOException {
        Message message;
        do {
            message = receiveMessage();
        } while (message == null);

        // The first message not handled here must match; anything else ends the wait with an error
        // and is not kept for a later read.
        if (!messageClass.isInstance(message)) {
            throw new TransportException("Unexpected message " + message.getType() + ", waiting for " + messageClass.getName());
        }
        return message;
    }

    public boolean onSshMsgIgnore(SshMsgIgnore message) {
        return true;
    }

    public boolean onSshMsgUnknown(SshMsgUnknown message) {
        try {
            // Answers with the sequence number of the unrecognised packet; a write failure is
            // swallowed here and the message still counts as handled.
            sendMessage(new SshMsgUnimplemented(message.getId()));
        } catch (IOException e) {
            // the next read or write reports the broken connection
        }
        return true;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public AlgorithmSuite getAlgorithmSuite() {
        return algorithmSuite;
    }

    /**
     * @return the exchange hash of the first key exchange.
     */
    public byte[] getSessionId() {
        return sessionId;
    }

    /**
     * @return the format of the negotiated server host key algorithm.
     */
    public KeyFormat getHostKeyFormat() throws TransportException {
        // Needs algorithmSuite, which exists only after exchangeKeys has negotiated it.
        return algorithmFactory.getKeyFormat(algorithmSuite.getServerHostKeyFormat());
    }

    /**
     * Checks that the server's host key is trusted.
     *
     * @throws TransportException
     *             if it is not.
     */
    public abstract void checkHostKey(String keyAlgorithm, PublicKey key) throws TransportException;

    /**
     * Runs a key exchange and takes the new keys into use (RFC 4253, 7).
     */
    protected void exchangeKeys() throws IOException {
        // Both types are registered first, so the server's KEXINIT and NEWKEYS parse instead of
        // being answered as unknown.
        registerMessage(SshMsgKexInit.TYPE, SshMsgKexInit.class);
        registerMessage(SshMsgNewKeys.TYPE, SshMsgNewKeys.class);

        SshMsgKexInit clientInit = algorithmFactory.createInitMessage();
        sendMessage(clientInit);
        SshMsgKexInit serverInit = (SshMsgKexInit) expectMessage(SshMsgKexInit.class);
        // Negotiation needs both lists, so the suite can only be built once the server's KEXINIT
        // has arrived.
        algorithmSuite = new AlgorithmSuite(clientInit, serverInit);

        KeyExchange kex = algorithmFactory.getKeyExchange(algorithmSuite.getKeyExchange(), this);
        kex.run();
        // The exchange hash of the first exchange becomes the session id and is kept through later
        // exchanges; deriveKey reads it, so it must be set before any key is derived.
        if (sessionId == null) {
            sessionId = kex.getExchangeHash();
        }

        String cipher = algorithmSuite.getClientServerCipher();
        String mac = algorithmSuite.getClientServerMac();
        // NEWKEYS goes out under the old algorithms and only then is the writer switched, so every
        // later outgoing packet uses the new client-to-server keys; letters A, C and E give that
        // direction's IV, cipher key and MAC key.
        sendMessage(new SshMsgNewKeys());
        setAlgorithms(writer, algorithmSuite.getClientServerCompr(), cipher, mac,
                deriveKey(kex, 'A', algorithmFactory.getCipherBlockLength(cipher)),
                deriveKey(kex, 'C', algorithmFactory.getCipherKeyLength(cipher)),
                deriveKey(kex, 'E', algorithmFactory.getMacKeyLength(mac)), Cipher.ENCRYPT_MODE);

        cipher = algorithmSuite.getServerClientCipher();
        mac = algorithmSuite.getServerClientMac();
        // The reader switches only after the server's NEWKEYS, which is itself read under the old
        // keys; letters B, D and F give the server-to-client IV, cipher key and MAC key.
        expectMessage(SshMsgNewKeys.class);
        setAlgorithms(reader, algorithmSuite.getServerClientCompr(), cipher, mac,
                deriveKey(kex, 'B', algorithmFactory.getCipherBlockLength(cipher)),
                deriveKey(kex, 'D', algorithmFactory.getCipherKeyLength(cipher)),
                deriveKey(kex, 'F', algorithmFactory.getMacKeyLength(mac)), Cipher.DECRYPT_MODE);
    }

    private void setAlgorithms(MessageStream stream, String compression, String cipher, String mac,
            byte[] iv, byte[] key, byte[] macKey, int direction) throws TransportException {
        stream.setCipher(algorithmFactory.getCipher(cipher, key, iv, direction));
        stream.setMac(algorithmFactory.getMac(mac, macKey));
        stream.setCompression(algorithmFactory.getCompression(compression, compressionLevel));
    }

    // HASH(K || H || letter || session_id), extended by HASH(K || H || key so far).
    private byte[] deriveKey(KeyExchange kex, char letter, int length) throws IOException {
        // The shared secret is hashed in its mpint encoding, as written by SshMpint.
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        SshMpint.writeBigIntegerTo(kex.getSharedSecret(), k);
        byte[] h = kex.getExchangeHash();

        MessageDigest digest = kex.createDigest();
        digest.update(k.toByteArray());
        digest.update(h);
        digest.update((byte) letter);
        digest.update(sessionId);
        byte[] key = digest.digest();
        // digest() resets the MessageDigest, so one instance serves every round, and each round
        // appends one more hash: with a 32-byte hash and length 40, the first hash gives 32 bytes,
        // one more round gives 64, and 40 are kept.
        while (key.length < length) {
            digest.update(k.toByteArray());
            digest.update(h);
            digest.update(key);
            byte[] more = digest.digest();
            byte[] longer = Arrays.copyOf(key, key.length + more.length);
            System.arraycopy(more, 0, longer, key.length, more.length);
            key = longer;
        }
        return Arrays.copyOf(key, length);
    }

}
