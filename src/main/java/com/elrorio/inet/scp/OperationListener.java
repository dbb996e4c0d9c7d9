/*
 * Callbacks an operation reports to: the start of a file transfer, running byte totals against the
 * expected total, completion with the length, and creation of a directory.
 */
package com.elrorio.inet.scp;

import java.io.File;

public interface OperationListener
{

    public abstract void onTransferStarted(File file);

    public abstract void onTransferProgress(File file, long transferred, long total);

    public abstract void onTransferCompleted(File file, long length);

    public abstract void onDirectoryCreated(File file);
}
