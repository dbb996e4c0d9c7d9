/*
 * Event carrying the directory the source changed to; accept passes it to a listener's changeDir
 * method, and toString joins a prefix decoded when the class loads with the directory.
 */
package com.elrorio.inet.ftp;

public class FtpChangeDirEvent extends FtpEvent {
    private String directory;
    private static final String strings;

    public FtpChangeDirEvent(Object source, String directory) {
        super(source);
        this.directory = directory;
    }

    @Override
    public void accept(FtpListener listener) {
        // A null listener is skipped silently.
        if (listener != null) {
            listener.changeDir(this);
        }
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return strings + directory;
    }
    // the prefix is stored XOR-encoded and decoded when the class is loaded
    static {
        char[] chars = "".toCharArray();
        // XOR keys repeat every five characters through 97, 70, 29, 16 and 125; index 6 gives 6 %
        // 5 = 1 and key 70.
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        strings = (new String(chars)).intern();
    }
}
