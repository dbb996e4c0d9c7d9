package com.elrorio.inet.ssh.util.keyreader;

/**
 * Signals a private key file that can not be read.
 */
public class FormatException extends Exception {

    /**
     * A checked exception outside IOException, so callers handle it apart from I/O errors.
     */
    public FormatException(String message) {
        super(message);
    }

}
