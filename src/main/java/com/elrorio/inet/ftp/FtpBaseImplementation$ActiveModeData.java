/*
 * Holds the host name and argument text of an active-mode data command, and tells from that text
 * which command form it needs.
 */
package com.elrorio.inet.ftp;

class FtpBaseImplementation$ActiveModeData {
    private String hostname = null;
    private String commandData = null;
    final FtpBaseImplementation outer;
    public FtpBaseImplementation$ActiveModeData(FtpBaseImplementation outer, String hostname, String commandData) {
        this.outer = outer;
        this.hostname = hostname;
        this.commandData = commandData;
    }

    public String getHostname() {
        return hostname;
    }

    public String getCommandData() {
        return commandData;
    }

    public boolean isEPRTRequired() {
        return getCommandData().startsWith("|");
    }
}
