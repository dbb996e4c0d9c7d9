package com.elrorio.inet.ssh.transport.compression;

import java.io.IOException;

/**
 * An SSH compression algorithm; one instance serves one direction.
 */
public interface Compression {

    /**
     * Prepares the algorithm.
     *
     * @param level
     *            compression level, as for <code>java.util.zip.Deflater</code>.
     */
    void init(int level);

    /**
     * Compresses the payload of one outgoing packet.
     */
    byte[] update(byte[] data) throws IOException;

    /**
     * Uncompresses the payload of one incoming packet.
     */
    byte[] uncompress(byte[] data) throws IOException;

}
