package com.elrorio.inet.ftps;

/**
 * Helper class for FXP transfers.
 */
public class FxpsRetr extends Thread {
    private Fxps fxps;
    private Ftps receiver;
    private Ftps sender;
    private String fromPath;

    /**
     * Creates new FxpsRetr thread.
     */
    public FxpsRetr(Fxps fxps, Ftps receiver, Ftps sender, String fromPath) {
        this.fxps    = fxps;
        this.receiver = receiver;
        this.sender = sender;
        this.fromPath = fromPath;
    }

    /**
     * Executed when thread starts.
     * Sends the command to the server and reports a failed transfer.
     */
    @Override
    public void run() {
        try {
            receiver.issueCommand(commandPrefix + fromPath);
            receiver.readResponse();
        } catch (Exception ex) {
            fxps.fireFxpFailed(receiver, sender, fromPath, ex);
        }
    }

    /**
     * Command prefix.
     */
    private static final String commandPrefix;

    static {
        char[] cx = "".toCharArray();
        for (int ix = 0, sz = cx.length; ix < sz; ix++) {
            cx[ix] ^= (char) (switch (ix % 5) {
                case 0 -> 'A';
                case 1 -> '\u0003';
                case 2 -> 'r';
                case 3 -> '\u0012';
                default -> '\u000e';
            });
        }
        commandPrefix = new String(cx).intern();
    }
}
