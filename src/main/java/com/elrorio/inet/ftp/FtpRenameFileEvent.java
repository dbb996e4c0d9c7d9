/*
 * Carries one rename through the FTP event system: the old name, the new name and the path they
 * sit in, set at construction and read through getters. accept hands the event to a listener's
 * renameFile callback, and toString joins the three values with separators decoded once when the
 * class loads.
 */
package com.elrorio.inet.ftp;

public class FtpRenameFileEvent extends FtpEvent {

    private String oldName;
    private String newName;
    private String path;
    /**
     * Filled once by the static block; index 2 leads the toString output, and indexes 0 and 1 go
     * between the values.
     */
    private static final String[] strings;

    static {
        // XOR-decode the string table
        String[] decoded = new String[]{"", "", ""};
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses the key of case 2, and the result is interned.
        for (int k = 0; k < decoded.length; k++) {
            char[] chars = decoded[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 106;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[k] = new String(chars).intern();
        }
        strings = decoded;
    }

    public FtpRenameFileEvent(Object source, String oldName, String newName, String path) {
        super(source);
        this.oldName = oldName;
        this.newName = newName;
        this.path = path;
    }

    @Override
    public void accept(FtpListener ftpListener) {
        if (FtpEvent.flag || ftpListener != null) {
            ftpListener.renameFile(this);
        }
    }

    public String getPath() {
        return this.path;
    }

    public String getOldName() {
        return this.oldName;
    }

    public String getNewName() {
        return this.newName;
    }

    @Override
    public String toString() {
        return strings[2] + this.oldName + strings[0] + this.newName + strings[1] + this.path;
    }
}
