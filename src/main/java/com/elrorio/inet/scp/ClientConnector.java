/*
 * Opens an ScpConnection for a parsed CommandLine, failing with ConnectionException. dispose is
 * the connector's teardown call.
 */
package com.elrorio.inet.scp;

import com.elrorio.util.net.ConnectionException;

public interface ClientConnector
{

    public abstract ScpConnection connect(CommandLine commandLine)
        throws ConnectionException;

    public abstract void dispose();
}
