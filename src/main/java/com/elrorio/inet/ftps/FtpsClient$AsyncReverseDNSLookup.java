package com.elrorio.inet.ftps;

import java.net.InetAddress;

/**
 * Resolves a host name to an address on a background thread.<br>
 * Instances of this class are fire and forget. The result of each attempt is obtained
 * by the {@link #getHost} and {@link #isResolved} methods.
 */
class FtpsClient$AsyncReverseDNSLookup extends Thread
{
    private String host = null;
    private boolean resolved = false;
    final FtpsClient client;

    public FtpsClient$AsyncReverseDNSLookup(FtpsClient client, String host)
    {
        super();
        this.client = client;
        this.host = host;
    }

    @Override
    public void run()
    {
        boolean failed = false;
        try
        {
            host = InetAddress.getByName(host).getHostAddress();

        }
        catch(Exception e)
        {
            failed = true;
            resolved = false;

        }
        finally
        {
            if (!failed)
            {
                resolved = true;
            }
        }
    }

    static boolean isResolved(FtpsClient$AsyncReverseDNSLookup l)
    {
        return l.resolved;
    }

    static String getHost(FtpsClient$AsyncReverseDNSLookup l)
    {
        return l.host;
    }
}
