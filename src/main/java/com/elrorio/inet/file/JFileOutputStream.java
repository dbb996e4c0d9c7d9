package com.elrorio.inet.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes a file object from its start; the file is
 * created or truncated.
 */
public class JFileOutputStream extends OutputStream {

    private final JRandomAccessFile file;

    /**
     * Opens the specified file for writing.
     *
     * @param file file to write
     * @throws IOException if the file cannot be opened
     */
    public JFileOutputStream(JFile file) throws IOException {
        // CREATE makes the file if it is absent, and TRUNCATE drops old content so writing starts
        // from an empty file.
        this.file = file.getRandomAccessFile(new JFileOpenFlags(
                JFileOpenFlags.WRITE | JFileOpenFlags.CREATE | JFileOpenFlags.TRUNCATE), new JAcl.Mask());
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array path; only the low 8 bits of b are written.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
