/*
 * Encodes and decodes the KEXINIT message: a 16-byte cookie, ten name lists, the
 * first-packet-follows flag and a reserved uint32. readFrom and writeTo handle the fields in the
 * same order, so a received message re-serializes to the same field sequence. getPayload yields
 * those bytes for the exchange hash. Outgoing messages get a random cookie and need all ten lists
 * set through the setters before writeTo.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * SSH transport layer message that starts a key exchange with the sender's
 * algorithm lists.
 */
public class SshMsgKexInit extends Message {

    public static final int TYPE = 20;

    /**
     * Cookie size in bytes. Both readFrom and the public constructor use it, so received and sent
     * cookies have the same length.
     */
    private static final int COOKIE_LENGTH = 16;

    /**
     * Final and assigned once. Received cookies keep their bytes; new ones are filled with random
     * bytes after assignment.
     */
    private final byte[] cookie;

    private SshNameList kexAlgorithms;
    private SshNameList serverHostKeyAlgorithms;
    private SshNameList clientServerEncryptionAlgorithms;
    private SshNameList serverClientEncryptionAlgorithms;
    private SshNameList clientServerMacAlgorithms;
    private SshNameList serverClientMacAlgorithms;
    private SshNameList clientServerCompressionAlgorithms;
    private SshNameList serverClientCompressionAlgorithms;
    private SshNameList clientServerLanguages;
    private SshNameList serverClientLanguages;

    private boolean firstKexPacketFollows;

    /**
     * Kept as read so a received message writes back the same value. It is zero for new messages,
     * since nothing sets it.
     */
    private long reserved;

    /**
     * The order of these reads is the wire order and must match writeTo exactly. A stream that
     * ends early throws from whichever read runs short.
     */
    public static SshMsgKexInit readFrom(InputStream is) throws IOException {
        SshMsgKexInit msg = new SshMsgKexInit(IoUtils.readFully(new byte[COOKIE_LENGTH], is));
        msg.kexAlgorithms = SshNameList.readFrom(is);
        msg.serverHostKeyAlgorithms = SshNameList.readFrom(is);
        msg.clientServerEncryptionAlgorithms = SshNameList.readFrom(is);
        msg.serverClientEncryptionAlgorithms = SshNameList.readFrom(is);
        msg.clientServerMacAlgorithms = SshNameList.readFrom(is);
        msg.serverClientMacAlgorithms = SshNameList.readFrom(is);
        msg.clientServerCompressionAlgorithms = SshNameList.readFrom(is);
        msg.serverClientCompressionAlgorithms = SshNameList.readFrom(is);
        msg.clientServerLanguages = SshNameList.readFrom(is);
        msg.serverClientLanguages = SshNameList.readFrom(is);
        msg.firstKexPacketFollows = SshBoolean.readValue(is);
        msg.reserved = SshUint32.readLongFrom(is);
        return msg;
    }

    /**
     * Creates a message with a random cookie.
     */
    public SshMsgKexInit() {
        // The zero-filled array is stored in the field first; nextBytes then overwrites it through
        // the same reference.
        this(new byte[COOKIE_LENGTH]);
        new SecureRandom().nextBytes(cookie);
    }

    private SshMsgKexInit(byte[] cookie) {
        super(TYPE);
        this.cookie = cookie;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        os.write(cookie);
        kexAlgorithms.writeTo(os);
        serverHostKeyAlgorithms.writeTo(os);
        clientServerEncryptionAlgorithms.writeTo(os);
        serverClientEncryptionAlgorithms.writeTo(os);
        clientServerMacAlgorithms.writeTo(os);
        serverClientMacAlgorithms.writeTo(os);
        clientServerCompressionAlgorithms.writeTo(os);
        serverClientCompressionAlgorithms.writeTo(os);
        clientServerLanguages.writeTo(os);
        serverClientLanguages.writeTo(os);
        SshBoolean.writeValue(firstKexPacketFollows, os);
        SshUint32.writeLongTo(reserved, os);
    }

    /**
     * @return the payload of this message as sent or received, for the exchange hash.
     */
    public byte[] getPayload() throws IOException {
        // Serializes again on each call rather than caching, so a setter called after the exchange
        // changes later payloads. The exchange hash needs the payload exactly as it crossed the
        // wire.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeTo(os);
        return os.toByteArray();
    }

    public SshNameList getKexAlgorithms() {
        return kexAlgorithms;
    }

    public void setKexAlgorithms(SshNameList kexAlgorithms) {
        this.kexAlgorithms = kexAlgorithms;
    }

    public SshNameList getServerHostKeyAlgorithms() {
        return serverHostKeyAlgorithms;
    }

    public void setServerHostKeyAlgorithms(SshNameList serverHostKeyAlgorithms) {
        this.serverHostKeyAlgorithms = serverHostKeyAlgorithms;
    }

    public SshNameList getClientServerEncryptionAlgorithms() {
        return clientServerEncryptionAlgorithms;
    }

    public void setClientServerEncryptionAlgorithms(SshNameList algorithms) {
        clientServerEncryptionAlgorithms = algorithms;
    }

    public SshNameList getServerClientEncryptionAlgorithms() {
        return serverClientEncryptionAlgorithms;
    }

    public void setServerClientEncryptionAlgorithms(SshNameList algorithms) {
        serverClientEncryptionAlgorithms = algorithms;
    }

    public SshNameList getClientServerMacAlgorithms() {
        return clientServerMacAlgorithms;
    }

    public void setClientServerMacAlgorithms(SshNameList algorithms) {
        clientServerMacAlgorithms = algorithms;
    }

    public SshNameList getServerClientMacAlgorithms() {
        return serverClientMacAlgorithms;
    }

    public void setServerClientMacAlgorithms(SshNameList algorithms) {
        serverClientMacAlgorithms = algorithms;
    }

    public SshNameList getClientServerCompressionAlgorithms() {
        return clientServerCompressionAlgorithms;
    }

    public void setClientServerCompressionAlgorithms(SshNameList algorithms) {
        clientServerCompressionAlgorithms = algorithms;
    }

    public SshNameList getServerClientCompressionAlgorithms() {
        return serverClientCompressionAlgorithms;
    }

    public void setServerClientCompressionAlgorithms(SshNameList algorithms) {
        serverClientCompressionAlgorithms = algorithms;
    }

    public SshNameList getClientServerLanguages() {
        return clientServerLanguages;
    }

    public void setClientServerLanguages(SshNameList languages) {
        clientServerLanguages = languages;
    }

    public SshNameList getServerClientLanguages() {
        return serverClientLanguages;
    }

    public void setServerClientLanguages(SshNameList languages) {
        serverClientLanguages = languages;
    }

}
