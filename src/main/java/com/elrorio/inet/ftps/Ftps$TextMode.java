/*
 * Copies a stream one byte at a time while swapping one byte sequence for another: on upload the
 * value of the system property named by STRINGS[1] becomes STRINGS[0]; on download the swap runs
 * the other way. Bytes outside a match are converted between the disk and wire encodings through
 * Ftps.convertByte. Output collects in a memory buffer that is written and flushed once the output
 * count reaches a block-size threshold. The remaining bytes and a final progress event follow at
 * end of input. A cancelled transfer stops the loop and still writes what was buffered.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Ftps$TextMode extends Ftps$TransferMode {
    final Ftps ftps;
    /**
     * Index 0 is the wire-side sequence; index 1 names the system property holding the disk-side
     * sequence.
     */
    private static final String[] STRINGS;

    public Ftps$TextMode(Ftps ftps) {
        super(ftps, Ftps.ASCII);
        this.ftps = ftps;
    }

    @Override
    public long transmit(InputStream is, OutputStream os, String localFile, int direction, long totalSize, long offset) throws FtpException {
        try {
            String propertyValue = System.getProperties().getProperty(STRINGS[1]);

            long bytesTransferred = 0L;
            byte[] toFind = null;
            byte[] toBeReplaced = null;
            // Upload turns the property's sequence into STRINGS[0]; any other direction applies
            // the reverse swap.
            if (direction == FtpProgressEvent.UPLOAD) {
                toFind = propertyValue.getBytes();
                toBeReplaced = STRINGS[0].getBytes();
            } else {
                toFind = STRINGS[0].getBytes();
                toBeReplaced = propertyValue.getBytes();
            }

            // Counts how many leading bytes of toFind have matched so far.
            int matchSize = 0;
            int bytesRead = -1;
            // First flush point one block ahead: with a 4096-byte block the buffer is first
            // written once 4096 output bytes exist.
            long threshold = bytesTransferred + Ftps.blockSizeOf(ftps);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while ((bytesRead = is.read()) != -1) {
                // Cancellation breaks out instead of returning, so the bytes buffered so far are
                // still written below.
                if (Ftps.transferCancelled(ftps)) {
                    break;
                }
                if (bytesRead == toFind[matchSize]) {
                    matchSize++;
                    // A full match writes the replacement, and the counter grows by its length, so
                    // bytesTransferred counts output bytes: a two-byte sequence swapped for one
                    // byte adds 1.
                    if (matchSize == toFind.length) {
                        buffer.write(toBeReplaced);
                        bytesTransferred += toBeReplaced.length;
                        matchSize = 0;
                    }
                } else {
                    if (matchSize > 0) {
                        // after a partial match the pending bytes and the current byte are written as read
                        buffer.write(toFind, 0, matchSize);
                        bytesTransferred += matchSize;
                        matchSize = 0;
                    } else if (direction == FtpProgressEvent.UPLOAD) {
                        bytesRead = Ftps.convertByte(bytesRead, ftps.getDiskEncoding(), ftps.getWireEncoding());
                    } else {
                        bytesRead = Ftps.convertByte(bytesRead, ftps.getWireEncoding(), ftps.getDiskEncoding());
                    }
                    buffer.write(bytesRead);
                    bytesTransferred += 1L;
                }
                // Output is written in chunks of at least one block instead of per byte.
                if (bytesTransferred >= threshold) {
                    byte[] b = buffer.toByteArray();
                    os.write(buffer.toByteArray());
                    os.flush();
                    buffer.reset();
                    // Progress events fire only when listeners exist; each reports offset plus
                    // output so far and the chunk length.
                    if (ftps.hasListeners()) {
                        ftps.fireEvent(new FtpProgressEvent(this, localFile, Ftps.currentPathOf(ftps), direction, bytesTransferred + offset, b.length, totalSize));
                        threshold = bytesTransferred + Ftps.blockSizeOf(ftps);
                    }
                }
            }
            // Writes whatever remains after the last threshold flush, including output gathered
            // before a cancellation.
            byte[] b = buffer.toByteArray();
            if (0 < b.length) {
                os.write(b);
                buffer.reset();
            }
            os.flush();
            // Always fired; it reports localFile for both paths and the size of the last chunk,
            // which is 0 when nothing was left.
            ftps.fireEvent(new FtpProgressEvent(this, localFile, localFile, direction, bytesTransferred + offset, b.length, totalSize));
            return bytesTransferred;
        } catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new FtpException(e.getMessage(), e);
        }
    }

    static {
        // Each char is XORed with the key for its index modulo 5, and the two interned results
        // fill STRINGS in order.
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        String decoded = new String(chars).intern();
        limit = length;
        strings[0] = decoded;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int limit2 = length2;
        for (int index2 = 0; limit2 > index2; index2++) {
            char ch2 = chars2[index2];
            int key2;
            switch (index2 % 5) {
                case 0:
                    key2 = 1;
                    break;
                case 1:
                    key2 = 11;
                    break;
                case 2:
                    key2 = 38;
                    break;
                case 3:
                    key2 = 122;
                    break;
                default:
                    key2 = 87;
                    break;
            }
            chars2[index2] = (char) (ch2 ^ key2);
        }
        String decoded2 = new String(chars2).intern();
        limit2 = length2;
        strings[1] = decoded2;
        STRINGS = strings;
    }
}
