package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class CRCComputer {

    private static final int bufferSize = 4096;

    /**
     * Starts to compute the CRC on the given InputStream
     *
     * @param inputStream - the InputStream to use for the computation of the CRC
     * @param numBytes    - number of bytes to read from the stream
     * @return the CRC of the input stream
     * @throws IOException if there is an error reading the stream
     */
    public long compute(InputStream inputStream, long numBytes) throws IOException {
        CRC32 crc32 = new CRC32();
        CheckedInputStream checkedInputStream = new CheckedInputStream(inputStream, crc32);
        byte[] buf = new byte[bufferSize];
        int sz = 0;
        int read = bufferSize > numBytes ? (int) numBytes : buf.length;

        while ((sz = checkedInputStream.read(buf, 0, read)) != -1) {
            numBytes -= sz;
            if (numBytes <= 0) break;
            read = bufferSize > numBytes ? (int) numBytes : buf.length;
        }
        return checkedInputStream.getChecksum().getValue();
    }
}
