package com.elrorio.inet.ssh.transport.keyformat;

import java.io.IOException;

/**
 * Signals a key or signature that a key format can not encode, decode or check.
 */
public class KeyFormatException extends IOException {

    /**
     * Extends IOException so it passes through methods that declare IOException, such as
     * KeyExchange.run.
     */
    public KeyFormatException(String message) {
        super(message);
    }

    public KeyFormatException(Exception cause) {
        super(cause);
    }

}
