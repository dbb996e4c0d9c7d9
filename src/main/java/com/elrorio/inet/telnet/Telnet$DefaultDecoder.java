package com.elrorio.inet.telnet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes each byte on its own, with the character set of the connection
 * or, when none is set or it is not supported, with the default character set.
 */
public class Telnet$DefaultDecoder extends Telnet$ByteDecoder {

    public Telnet$DefaultDecoder(Telnet telnet) {
        super(telnet);
    }

    @Override
    public String getDecodedString(byte[] data, InputStream stream) {
        String characterSet = telnet.getCharacterSet();
        if (characterSet != null) {
            try {
                return new String(data, characterSet);
            } catch (UnsupportedEncodingException e) {
                // fall back to the default character set
            }
        }
        return new String(data);
    }
}
