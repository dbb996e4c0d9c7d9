/*
 * Runs the source half of an Fxp transfer on its own thread: run sends the decoded prefix followed
 * by the filename over the source connection. Any exception is caught and passed to the owning
 * Fxp's fireFxpFailed along with both connections, so it never escapes the thread or reaches
 * transfer, which only waits for the thread to end.
 */
package com.elrorio.inet.ftp;

public class FxpRetr extends Thread {

    private Fxp fxp;
    private Ftp sourceFtp;
    private Ftp targetFtp;
    private String filename;
    private static final String commandPrefix;

    public FxpRetr(Fxp fxp, Ftp sourceFtp, Ftp targetFtp, String filename) {
        this.fxp = fxp;
        this.sourceFtp = sourceFtp;
        this.targetFtp = targetFtp;
        this.filename = filename;
    }

    @Override
    public void run() {
        try {
            this.sourceFtp.issueCommand(commandPrefix + this.filename);
        } catch (Exception exception) {
            this.fxp.fireFxpFailed(this.sourceFtp, this.targetFtp, this.filename, exception);
        }
    }

    static {
        // XOR-decode the command prefix
        char[] chars = "".toCharArray();
        // Character i is XORed with the key for i % 5, so i = 6 uses 8, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        commandPrefix = new String(chars).intern();
    }
}
