/*
 * Turns the incoming byte stream into SSH payloads: readLine serves the version exchange before
 * any packet, then readMessage reads one packet at a time, decrypting its first block to learn the
 * length, reading and decrypting the rest, checking the MAC over the sequence number and
 * plaintext, stripping the padding and uncompressing. The cipher, MAC, compression, buffer, byte
 * count and sequence counter come from MessageStream, whose setters let key exchange swap
 * algorithms between packets.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.util.BigEndianCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * Reads SSH binary packets: decrypts them, checks their MAC and returns their
 * uncompressed payloads.
 */
public final class MessageReader extends MessageStream {

    /**
     * Floor for the first read when the cipher reports a smaller block size, such as 0 for a
     * cipher that is not a block cipher.
     */
    private static final int minBlockLength = 8;
    /**
     * Largest packet_length accepted, 262144 bytes; larger values are rejected before the buffer
     * grows.
     */
    private static final int maxPacketLength = 256 * 1024;

    private final DataInputStream input;

    private long lastSequence;

    public MessageReader(InputStream input, Compression compression, Cipher cipher, Mac mac) {
        this.input = new DataInputStream(input);

        setCompression(compression);
        setCipher(cipher);
        setMac(mac);
    }

    /**
     * Reads a line ended by LF (a CR before it is dropped), as ASCII.
     */
    public synchronized String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        String s = new String(line.toByteArray(), StandardCharsets.US_ASCII);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Reads one packet.
     *
     * @return its payload, message type first.
     */
    public synchronized byte[] readMessage() throws IOException {
        int blockSize = Math.max(cipher.getBlockSize(), minBlockLength);

        resizeBuffer(blockSize);
        input.readFully(buffer, 0, blockSize);
        decrypt(0, blockSize);

        // packet_length is the first big-endian uint32 of the decrypted block, masked so that it
        // stays unsigned.
        long size = BigEndianCodec.INSTANCE.readInt(buffer, 0) & 0xFFFFFFFFL;
        int length = (int) size + 4;
        // size is tested against the limit first, so a value that would wrap when cast to int
        // never reaches the other tests; with 16-byte blocks, size 28 gives length 32 and passes,
        // while size 30 gives 34 and fails.
        if (size > maxPacketLength || length < blockSize || length % blockSize != 0) {
            throw new TransportException("Invalid packet length: " + size);
        }
        int macLength = mac.getMacLength();

        resizeBuffer(length + macLength);
        input.readFully(buffer, blockSize, length + macLength - blockSize);
        if (length > blockSize) {
            decrypt(blockSize, length - blockSize);
        }

        lastSequence = sequence.nextValue();
        if (macLength > 0) {
            updateMac(lastSequence);
            mac.update(buffer, 0, length);
            byte[] expected = mac.doFinal();
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(buffer, length, length + macLength))) {
                throw new TransportException("Invalid MAC of packet " + lastSequence);
            }
        }

        // The payload is what remains after the 4-byte length, the padding-length byte and the
        // padding: length 32 with padding 10 leaves 17 bytes.
        int payloadLength = length - 5 - (buffer[4] & 0xFF);
        if (payloadLength < 1) {
            throw new TransportException("Invalid padding length: " + (buffer[4] & 0xFF));
        }
        byte[] payload = Arrays.copyOfRange(buffer, 5, 5 + payloadLength);
        bytesCount += length + macLength;

        return compression.uncompress(payload);
    }

    private void decrypt(int offset, int length) throws TransportException {
        try {
            cipher.update(buffer, offset, length, buffer, offset);
        } catch (ShortBufferException e) {
            throw new TransportException(e.getMessage());
        }
    }

    /**
     * @return the sequence number of the last packet read.
     */
    public long getLastSequence() {
        return lastSequence;
    }

}
