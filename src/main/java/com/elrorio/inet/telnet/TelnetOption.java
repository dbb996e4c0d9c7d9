package com.elrorio.inet.telnet;

/**
 * A Telnet option (RFC 855), identified by its option code
 * (e.g. 1 echo, 3 suppress go ahead, 24 terminal type, 31 window size).
 */
public class TelnetOption {

    /**
     * Codes read from the host are 0 to 255; sendCommand sends only the low byte.
     */
    private final int optionCode;

    public TelnetOption(int optionCode) {
        this.optionCode = optionCode;
    }

    public int getOptionCode() {
        return optionCode;
    }
}
