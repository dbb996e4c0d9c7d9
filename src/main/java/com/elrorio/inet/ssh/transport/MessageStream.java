package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;
import com.elrorio.util.LongSequenceRange;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * One direction of the SSH binary packet protocol: its algorithms, packet
 * buffer and sequence numbers.
 */
public abstract class MessageStream {

    /**
     * One buffer is reused for every packet, and it only ever grows.
     */
    protected byte[] buffer = new byte[256];

    protected long bytesCount;

    protected Compression compression;

    protected Cipher cipher;

    protected Mac mac;

    /** Packet sequence numbers: from zero for the first packet, wrapping after 2^32 - 1. */
    protected final LongSequenceRange sequence = new LongSequenceRange(0, SshUint32.MAX_VALUE);

    public void setCompression(Compression compression) {
        // Null is rejected; a stream with no algorithm uses the Null implementations instead.
        Checks.notNull(compression);
        this.compression = compression;
    }

    public void setCipher(Cipher cipher) {
        Checks.notNull(cipher);
        this.cipher = cipher;
    }

    public void setMac(Mac mac) {
        Checks.notNull(mac);
        this.mac = mac;
    }

    /**
     * Grows the buffer to at least <code>minLength</code> bytes, keeping its contents.
     */
    protected void resizeBuffer(int minLength) {
        // The buffer never shrinks, so earlier bytes stay at the same offsets.
        if (buffer.length < minLength) {
            buffer = Arrays.copyOf(buffer, minLength);
        }
    }

    /**
     * Starts the MAC of a packet with its sequence number.
     */
    protected void updateMac(long seq) {
        // This must run before the packet bytes are fed to the MAC, because the sequence number
        // comes first.
        byte[] b = new byte[SshUint32.LENGTH];
        SshUint32.store(seq, b, 0);
        mac.update(b);
    }

}
