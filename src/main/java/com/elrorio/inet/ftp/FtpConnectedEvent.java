/*
 * Event carrying the host that was connected to; accept passes it to a listener's connected
 * method, and toString puts a prefix decoded when the class loads before the host name.
 */
package com.elrorio.inet.ftp;

public class FtpConnectedEvent extends FtpEvent {
    private String hostname = null;
    private static final String strings;

    public FtpConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public void accept(FtpListener listener) {
        // A null listener is ignored rather than causing an exception.
        if (listener != null) {
            listener.connected(this);
        }
    }

    @Override
    public String toString() {
        return strings + hostname;
    }
    // the prefix is stored XOR-encoded and decoded when the class is loaded
    static {
        char[] chars = "".toCharArray();
        // Keys cycle through 55, 122, 105, 117 and 109 by index modulo 5; index 9 gives 9 % 5 = 4
        // and key 109.
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        strings = (new String(chars)).intern();
    }
}
