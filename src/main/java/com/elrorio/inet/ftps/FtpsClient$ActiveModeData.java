package com.elrorio.inet.ftps;

/**
 * Abstraction for the hostname and command data (host/data/etc.) for ACTIVE mode.
 */
class FtpsClient$ActiveModeData
{
    private String hostname = null;
    private String commandData = null;
    final FtpsClient client;

    public FtpsClient$ActiveModeData(FtpsClient client, String hostname, String commandData)
    {
        super();
        this.client = client;
        this.hostname = hostname;
        this.commandData = commandData;
    }

    public String getHostname()
    {
        return hostname;
    }

    public String getCommandData()
    {
        return commandData;
    }

    public boolean isEPRTRequired()
    {
        return getCommandData().startsWith("|");
    }
}
