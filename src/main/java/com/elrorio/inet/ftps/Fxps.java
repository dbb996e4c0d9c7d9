package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class allows server to server (FXP) transfers.
 */
public class Fxps
{
    private Vector listeners = new java.util.Vector();
    private static final String[] COMMANDS = {
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")
    };

    // command strings are stored masked with a five-part key
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Registers a FxpListener.
     *
     * @param listener FxpListener
     */
    public synchronized void addFxpListener(FxpListener listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Unregisters a FxpListener.
     *
     * @param listener FxpListener
     */
    public synchronized void removeFxpListener(FxpListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.removeElement(listener);
        }
    }

    private void ensureConnected(Ftps sessionSrc, Ftps sessionDest)
        throws FtpException
    {
        if (!sessionSrc.isConnected())
        {
            sessionSrc.connect();
        }
        if (!sessionDest.isConnected())
        {
            sessionDest.connect();
        }
    }

    /**
     * Transfer a directory recursively from source
     * to destination. Sessions that are not connected
     * yet are connected first. This function preserves
     * the current working directory of both servers.
     * <p>
     * <pre>
     * Fxps fxps = new Fxps();
     * fxps.transferDir(src, dst, "transfer_me");
     * </pre>
     *
     * @param sessionSrc  The source server connection.
     * @param sessionDest The destination server connection.
     * @param dir         The directory to transfer.
     *
     * @throws FtpException
     */
    public void transferDir(Ftps sessionSrc, Ftps sessionDest, String dir) throws FtpException
    {

        ensureConnected(sessionSrc, sessionDest);

        String curDirSrc = sessionSrc.getDir();
        String curDirDest = sessionDest.getDir();

        FtpException ex = null;
        sessionSrc.setDir(dir);
        try
        {
            sessionDest.makeDir(dir);
        }
        catch (Exception ignore)
        {
        }
        sessionDest.setDir(dir);
        try
        {
            for (Enumeration e = sessionSrc.getDirListing(); e.hasMoreElements(); )
            {
                FtpFile fileInfo = (FtpFile) e.nextElement();
                if (fileInfo.isDirectory())
                {
                    transferDir(sessionSrc, sessionDest, fileInfo.getFilename());
                }
                else
                {
                    transfer(sessionSrc, sessionDest, fileInfo.getFilename());
                }
            }
        }
        catch (FtpException e)
        {
            ex = e;
        }
        finally
        {
            // be sure to set the dir back:
            sessionSrc.setDir(curDirSrc);
            sessionDest.setDir(curDirDest);
        }

        if (ex != null)
        {
            throw ex;
        }
    }

    /**
     * Transfers a single file directly between two servers.
     * If both servers accept the probe command, the source is
     * switched with a command before and after the transfer;
     * otherwise both data channels are set to clear protection
     * for the transfer and back to private afterwards.
     *
     * @param sessionSrc  The source Ftps connection.
     * @param sessionDest The destination Ftps connection.
     * @param filename    The filename to transfer.
     *
     * @throws FtpException
     */
    public void transfer(Ftps sessionSrc, Ftps sessionDest, String filename) throws FtpException
    {

        ensureConnected(sessionSrc, sessionDest);

        boolean ccc = true;
        try
        {
            // probe both servers:
            sessionSrc.issueCommand(COMMANDS[4]);
            sessionDest.issueCommand(COMMANDS[4]);
        }
        catch (FtpException x)
        {
            // this is okay
            ccc = false;
        }

        if (ccc)
        {
            sessionSrc.issueCommand(COMMANDS[0]);
        }
        else
        {
            sessionSrc.setProtectionLevel('C');
            sessionDest.setProtectionLevel('C');
        }

        // the protection level and the pre-transfer command are undone also when the transfer fails
        try
        {
            fireFxpStart(sessionSrc, sessionDest, filename);
            // ask the source for its data address and pass it to the destination
            String theResponse = sessionSrc.issueCommand(COMMANDS[2]);
            String pasvData = theResponse.substring(theResponse.indexOf("") + 1, theResponse.lastIndexOf(""));
            sessionDest.issueCommand(COMMANDS[1] + pasvData);

            FxpsRetr getter = new FxpsRetr(this, sessionSrc, sessionDest, filename);
            getter.start();

            FxpsStor putter = new FxpsStor(this, sessionSrc, sessionDest, filename);
            putter.start();

            while (putter.isAlive() || getter.isAlive())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }

            fireFxpEnd(sessionSrc, sessionDest, filename);
        }
        finally
        {
            if (ccc)
            {
                sessionSrc.issueCommand(COMMANDS[3]);
            }
            else
            {
                sessionSrc.setProtectionLevel('P');
                sessionDest.setProtectionLevel('P');
            }
        }
    }

    /**
     * Similar to transfer, but transfers every file of the
     * current source directory whose name matches fileFilter.
     *
     * @param sessionSrc  The source Ftps connection.
     * @param sessionDest The destination Ftps connection.
     * @param fileFilter  The filter file names are matched against.
     *
     * @throws FtpException
     */
    public void mtransfer(Ftps sessionSrc, Ftps sessionDest, String fileFilter) throws FtpException
    {
        for (Enumeration e = sessionSrc.getDirListing(); e.hasMoreElements(); )
        {
            FtpFile fileInfo = (FtpFile) e.nextElement();
            String file = fileInfo.getFilename();
            if (!fileInfo.isDirectory())
            {
                if (matchesFilter(file, fileFilter))
                {
                    transfer(sessionSrc, sessionDest, file);
                }
            }
        }
    }

    /**
     * Notifies the registered listeners that a transfer started.
     */
    protected void fireFxpStart(Ftps src, Ftps dest, String file)
    {
        java.util.Vector l;
        FxpStartEvent e;
        synchronized (this)
        {
            l = (java.util.Vector) listeners.clone();
            e = new FxpStartEvent(src, dest, file);
        }
        for (int i = 0; i < l.size(); i++)
        {
            ((FxpListener) l.elementAt(i)).fxpStart(e);
        }
    }

    /**
     * Notifies the registered listeners that a transfer ended.
     */
    protected void fireFxpEnd(Ftps src, Ftps dest, String file)
    {
        java.util.Vector l;
        FxpEndEvent e;
        synchronized (this)
        {
            l = (java.util.Vector) listeners.clone();
            e = new FxpEndEvent(src, dest, file);
        }
        for (int i = 0; i < l.size(); i++)
        {
            ((FxpListener) l.elementAt(i)).fxpEnd(e);
        }
    }

    /**
     * Notifies the registered listeners that a transfer failed.
     */
    protected void fireFxpFailed(Ftps src, Ftps dest, String file, Exception x)
    {
        Vector l;
        FxpFailedEvent e;
        synchronized (this)
        {
            l = (Vector) listeners.clone();
            e = new FxpFailedEvent(src, dest, file, x);
        }
        for (int i = 0; i < l.size(); i++)
        {
            ((FxpListener) l.elementAt(i)).fxpFailed(e);
        }
    }

    // common internal routine for filtering
    private static boolean matchesFilter(String currentFile, String spec)
    {
        boolean match = false;

        if (spec.equals(""))
        {
            match = true;
        }
        else
        {
            if (currentFile.equals(spec))
            {
                return true;
            }
            else
            {
                if (spec.startsWith("") &&
                    (currentFile.endsWith(spec.substring(1))))
                {
                    return true;
                }
                else if (spec.endsWith("") &&
                    (currentFile.startsWith(spec.substring(0, spec.lastIndexOf("")))))
                {
                    return true;
                }
            }
        }

        return match;
    }

}
