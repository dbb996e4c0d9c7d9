/*
 * Picks text or binary transfer for each file from the MIME type that javax.activation assigns to
 * the local file name, then delegates the whole copy to the chosen mode. A new
 * MimetypesFileTypeMap and a new mode object are created on every transmit call, so no choice is
 * cached between files. Any name whose type cannot be parsed goes binary.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

class Ftps$AutoMode extends Ftps$TransferMode {
    /**
     * Primary MIME type that selects text mode; set once by the static initializer.
     */
    private static final String PRIMARY_TYPE;

    final Ftps ftps;

    public Ftps$AutoMode(Ftps ftps) {
        super(ftps, Ftps.AUTO);
        this.ftps = ftps;
    }

    @Override
    public long transmit(InputStream is, OutputStream os, String localFile, int direction, long totalSize, long offset) throws FtpException {
        // All arguments, including offset and totalSize, are handed unchanged to the delegate, so
        // progress reporting is identical to calling that mode directly.
        return chooseMode(localFile).transmit(is, os, localFile, direction, totalSize, offset);
    }

    private Ftps$TransferMode chooseMode(String file) {
        if (usesTextMode(file)) {
            return new Ftps$TextMode(ftps);
        }
        return new Ftps$BinaryMode(ftps);
    }

    private boolean usesTextMode(String file) {
        // Built fresh on each call, so lookups use whatever mapping sources the library loads at
        // that moment.
        MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
        String type = mimeTypes.getContentType(file);
        try {
            MimeType mime = new MimeType(type);
            // Only the primary part is compared, so any subtype under a matching primary type
            // selects text mode.
            return mime.getPrimaryType().equals(PRIMARY_TYPE);
        } catch (MimeTypeParseException e) {
        }
        // Reached when the content type cannot be parsed; such files are sent in binary.
        return false;
    }

    static {
        // Each char is XORed with the key for its index modulo 5 and the interned result becomes
        // PRIMARY_TYPE.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        String decoded = new String(chars).intern();
        limit = length;
        PRIMARY_TYPE = decoded;
    }
}
