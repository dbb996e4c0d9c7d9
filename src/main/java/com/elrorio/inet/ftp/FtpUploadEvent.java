/*
 * Records one upload as values fixed at construction: remote filename and path, local path, size
 * and time. accept hands the event to a listener's upload callback, and toString renders every
 * value but localPath, joined by four separators that the static block decodes when the class
 * loads.
 */
package com.elrorio.inet.ftp;

public class FtpUploadEvent extends FtpEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final long size;
    private final long time;
    /**
     * Decoded in the static block; entry 3 leads toString, and entries 0 to 2 sit between
     * filename, size, time and path.
     */
    private static final String[] strings;

    static {
        // XOR-decode the string table
        String[] decoded = new String[]{"", "", "", ""};
        // Uses the same scheme as the other event classes with its own five keys: character i is
        // XORed with the key for i % 5, so i = 5 reuses the key 23 of i = 0.
        for (int k = 0; k < decoded.length; k++) {
            char[] chars = decoded[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 50;
                        break;
                    default:
                        key = 33;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[k] = new String(chars).intern();
        }
        strings = decoded;
    }

    public FtpUploadEvent(Object source, String filename, String path, String localPath, long size, long time) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getPath() {
        return this.path;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public long getSize() {
        return this.size;
    }

    public long getTime() {
        return this.time;
    }

    @Override
    public void accept(FtpListener ftpListener) {
        if (FtpEvent.flag || ftpListener != null) {
            ftpListener.upload(this);
        }
    }

    @Override
    public String toString() {
        return strings[3] + this.filename + strings[0] + this.size + strings[1] + this.time + strings[2] + this.path;
    }
}
