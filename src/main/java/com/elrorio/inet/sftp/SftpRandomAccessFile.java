package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JRandomAccessFile;

/**
 * <code>SftpRandomAccessFile</code> reads and writes a remote file through
 * an SFTP handle, at a position that moves with each read and write.
 */
public class SftpRandomAccessFile implements JRandomAccessFile {

    /**
     * Largest data sent in one write request: the SFTP drafts have every
     * server take packets of at least 34000 bytes.
     */
    private static final int MAX_WRITE = 32768;

    private final SftpClient client;
    private final byte[] handle;
    /**
     * Starts at 0 on open and moves only by the bytes actually read or written.
     */
    private long position = 0;

    /**
     * Opens the specified file.
     *
     * @param file file to open
     * @param flags opening flags
     * @param mask ACL mask of a file to be created
     * @throws SftpException if the file cannot be opened
     */
    public SftpRandomAccessFile(SftpFile file, JFileOpenFlags flags, JAcl.Mask mask) throws SftpException {
        this.client = file.client;
        this.handle = client.open(file.path, flags, mask, null);
    }

    public int read(byte[] b, int off, int len) throws SftpException {
        // A null reply means end of file; -1 is returned and the position stays.
        byte[] data = client.read(handle, position, len);
        if (data == null) {
            return -1;
        }
        System.arraycopy(data, 0, b, off, data.length);
        position += data.length;
        return data.length;
    }

    public void write(byte[] b, int off, int len) throws SftpException {
        // Splits the data into requests of at most MAX_WRITE bytes: 70000 bytes go as 32768, 32768
        // and 4464. A len of 0 sends nothing.
        while (len > 0) {
            byte[] data = new byte[Math.min(len, MAX_WRITE)];
            System.arraycopy(b, off, data, 0, data.length);
            // The position moves only after the server accepts a chunk, so after an exception it
            // points at the first chunk not written.
            client.write(handle, position, data);
            position += data.length;
            off += data.length;
            len -= data.length;
        }
    }

    /**
     * Releases the server handle; the position is not reset.
     */
    public void close() throws SftpException {
        client.close(handle);
    }
}
