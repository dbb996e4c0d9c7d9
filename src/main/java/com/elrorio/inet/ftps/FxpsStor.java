package com.elrorio.inet.ftps;

/**
 * Helper class for FXP transfers.
 */
public class FxpsStor extends Thread {
    private Fxps fxps;
    private Ftps sender;
    private Ftps receiver;
    private String toPath;

    /**
     * Creates new FxpsStor thread.
     */
    public FxpsStor(Fxps fxps, Ftps sender, Ftps receiver, String toPath) {
        this.fxps    = fxps;
        this.sender = sender;
        this.receiver = receiver;
        this.toPath = toPath;
    }

    /**
     * Executed when thread starts.
     * Sends the command to the server and reports a failed transfer.
     */
    @Override
    public void run() {
        try {
            receiver.issueCommand(commandPrefix + toPath);
            receiver.readResponse();
        } catch (Exception ex) {
            fxps.fireFxpFailed(sender, receiver, toPath, ex);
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
                case 0 -> '4';
                case 1 -> '8';
                case 2 -> 'H';
                case 3 -> '\n';
                default -> '\u0018';
            });
        }
        commandPrefix = new String(cx).intern();
    }
}
