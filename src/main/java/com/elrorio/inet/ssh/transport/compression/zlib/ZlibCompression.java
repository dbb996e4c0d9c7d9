/*
 * Compresses outgoing packets and inflates incoming ones as zlib streams that persist across
 * calls. A single Deflater carries compression state from packet to packet, and a single Inflater
 * does the same for decompression. Call init before the first update, since the Deflater is
 * created only there. Both directions share one scratch buffer, so the methods are synchronized on
 * the instance.
 */
package com.elrorio.inet.ssh.transport.compression.zlib;

import com.elrorio.inet.ssh.transport.compression.Compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression (RFC 1950): one stream per direction that lasts the whole
 * session, flushed at the end of each packet.
 */
public class ZlibCompression implements Compression {

    private Deflater deflater;
    private final Inflater inflater = new Inflater();
    /**
     * Scratch output buffer shared by update and uncompress; the synchronized methods keep them
     * from using it at the same time.
     */
    private final byte[] chunk = new byte[4096];

    public void init(int level) {
        deflater = new Deflater(level);
    }

    public synchronized byte[] update(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
        deflater.setInput(data);
        int n;
        do {
            // SYNC_FLUSH emits all pending output for this packet so the peer can inflate it now.
            // A chunk filled to the brim may hide more output, so the loop repeats; e.g. 10000
            // output bytes come out as 4096, 4096, 1808, and the loop stops.
            n = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
            out.write(chunk, 0, n);
        } while (n == chunk.length);
        return out.toByteArray();
    }

    public synchronized byte[] uncompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        inflater.setInput(data);
        try {
            int n;
            // inflate returns 0 once the input is used up and it needs more, or once the stream
            // has finished. Any state left in the Inflater carries over to the next packet.
            while ((n = inflater.inflate(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

}
