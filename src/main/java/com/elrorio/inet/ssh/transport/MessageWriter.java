package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public final class MessageWriter extends MessageStream {

    private static final int                minBlockLength  = 8;
    private static final int                lengthFieldSize = 4;

    private final DataOutputStream          output;

    private final SecureRandom              random          = new SecureRandom();

    /**
     * Creates message writer for a specified output stream and algorithms.
     *
     * @param output
     *            output stream.
     * @param compression
     *            compression algorithm.
     * @param cipher
     *            encryption algorithm.
     * @param mac
     *            message authentication algorithm.
     */
    public MessageWriter(OutputStream output, Compression compression, Cipher cipher, Mac mac) {
        this.output = new DataOutputStream(output);

        setCompression(compression);
        setCipher(cipher);
        setMac(mac);
    }

    /**
     * Closes message output stream for this writer.
     */
    public void close() {
        try {
            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes a string to an output stream as an ASCII line ended by CR LF.
     *
     * @param value
     *            string to write. <code>null</code> can not be provided.
     * @throws IOException
     *             if cannot write <code>value</code> to an output stream.
     */
    public synchronized void writeLine(String value) throws IOException {
        output.write((value + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        output.flush();
    }

    /**
     * Writes message to an output stream.
     *
     * @param message
     *            message to be written. <code>null</code> can not be provided.
     * @throws IOException
     *             if cannot write message to am output stream.
     */
    public synchronized void writeMessage(Message message) throws IOException {
        int strictPadding = Message.strictPadding;
        Checks.notNull(message);

        try {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            message.writeTo(sink);

            byte[] payload = sink.toByteArray();
            payload = compression.update(payload);

            byte[] padding = createPadding(payload.length);

            int size = payload.length + padding.length + 1;
            int length = lengthFieldSize + size;
            int packetLength = length + mac.getMacLength();

            resizeBuffer(packetLength);

            SshUint32.store(size, buffer, 0);

            buffer[4] = (byte) padding.length;

            System.arraycopy(payload, 0, buffer, 5, payload.length);
            System.arraycopy(padding, 0, buffer, 5 + payload.length, padding.length);

            appendMac(length);

            cipher.update(buffer, 0, length, buffer, 0);
            output.write(buffer, 0, packetLength);
            output.flush();

            Arrays.fill(buffer, (byte) 0);

            bytesCount += packetLength;
        } catch (ShortBufferException e) {
            throw new TransportException(e.getMessage());
        }
        if (strictPadding != 0) {
            Checks.counter++;
        }
    }

    private void appendMac(int length) throws TransportException {
        long seq = sequence.nextValue();

        try {
            updateMac(seq);
            mac.update(buffer, 0, length);
            mac.doFinal(buffer, length);
        } catch (ShortBufferException e) {
            throw new TransportException(e.getMessage());
        }
    }

    private byte[] createPadding(int length) {
        // adds 5 for the packet_length and padding_length fields.
        length += 5;

        int blockSize = Math.max(cipher.getBlockSize(), minBlockLength);

        length = blockSize - length % blockSize;
        int result = length;

        if (Message.strictPadding == 0) {
            if (length < 4) {
                length += blockSize;
            }
            result = length;
        }

        byte[] padding = new byte[result];
        random.nextBytes(padding);

        return padding;
    }
}
