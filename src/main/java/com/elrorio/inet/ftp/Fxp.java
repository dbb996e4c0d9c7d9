/*
 * Drives copies between two Ftp connections and reports them to registered FxpListener objects.
 * transfer connects both sides and fires a start event. It then passes an address from the
 * source's reply on to the target, runs an FxpRetr thread against the source and an FxpStor thread
 * against the target side by side, and fires the end event once both have finished. transferDir
 * applies transfer recursively to a directory tree, and mtransfer applies it to the filtered files
 * of the current source directory.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.match.AcceptAllMatcher;
import com.elrorio.util.match.Matcher;
import com.elrorio.util.match.MatcherFactory;
import com.elrorio.util.match.RegexMatcherFactory;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Fxp {

    private Vector listeners;
    private static final MatcherFactory factory;
    private static final String[] strings;

    public Fxp() {
        this.listeners = new Vector();
    }

    public void addFxpListener(FxpListener fxpListener) {
        // The Vector is copied first and the reference is swapped under the object's lock, so a
        // Vector that a fire method is already reading is not grown by this call.
        Vector vector = (Vector) this.listeners.clone();
        vector.addElement(fxpListener);
        synchronized (this) {
            this.listeners = vector;
        }
    }

    public void removeFxpListener(FxpListener fxpListener) {
        Vector vector = this.listeners;
        if (!FtpEvent.flag) {
            // Removing a listener that is not registered returns without copying the list.
            if (!vector.contains(fxpListener)) {
                return;
            }
            vector = (Vector) this.listeners.clone();
        }
        vector.removeElement(fxpListener);
        synchronized (this) {
            this.listeners = vector;
        }
    }

    /**
     * Each side is connected only when isConnected reports it down, source first, so an open
     * session is reused.
     */
    private void connectBoth(Ftp sourceFtp, Ftp targetFtp) throws FtpException {
        boolean connected = sourceFtp.isConnected();
        if (!FtpEvent.flag) {
            if (!connected) {
                sourceFtp.connect();
            }
            connected = targetFtp.isConnected();
        }
        if (connected) {
            return;
        }
        targetFtp.connect();
    }

    public void transferDir(Ftp sourceFtp, Ftp targetFtp, String dirName) throws FtpException {
        FtpException ex = null;
        this.connectBoth(sourceFtp, targetFtp);
        String sourceCurrentDir = sourceFtp.getDir();
        String targetCurrentDir = targetFtp.getDir();
        sourceFtp.setDir(dirName);
        try {
            targetFtp.makeDir(dirName);
        } catch (Exception exception) {
            // the target directory may already exist
        }
        targetFtp.setDir(dirName);
        boolean restoreDirs = true;
        try {
            // Files go to transfer and subdirectories recurse. Each recursive call restores both
            // connections to this level before it returns, so later files in this listing are
            // still copied at the right level; for a directory a holding b, both sides move into
            // a, into b, back to a, then back to where they started.
            Enumeration enumeration = sourceFtp.getDirListing();
            while (enumeration.hasMoreElements()) {
                FtpFile ftpFile = (FtpFile) enumeration.nextElement();
                if (FtpEvent.flag) {
                    restoreDirs = false;
                    break;
                }
                if (!ftpFile.isDirectory()) {
                    this.transfer(sourceFtp, targetFtp, ftpFile.getFilename());
                } else {
                    this.transferDir(sourceFtp, targetFtp, ftpFile.getFilename());
                }
            }
        } catch (FtpException exception) {
            // An FtpException ends the walk but is held until both directories are restored, and
            // then it is rethrown below; any other Throwable restores them and propagates at once.
            ex = exception;
        } catch (Throwable throwable) {
            sourceFtp.setDir(sourceCurrentDir);
            targetFtp.setDir(targetCurrentDir);
            throw throwable;
        }
        if (restoreDirs) {
            sourceFtp.setDir(sourceCurrentDir);
            targetFtp.setDir(targetCurrentDir);
        }
        if (FtpEvent.flag || ex != null) {
            throw ex;
        }
    }

    public void transfer(Ftp sourceFtp, Ftp targetFtp, String filename) throws FtpException {
        this.connectBoth(sourceFtp, targetFtp);
        this.fireFxpStart(sourceFtp, targetFtp, filename);
        String response = sourceFtp.issueCommand(strings[1]);
        StringTokenizer stringTokenizer = new StringTokenizer(response);
        String address = "";
        int n = 0;
        // skip the leading tokens of the reply
        while (n < 4) {
            address = stringTokenizer.nextToken();
            if (FtpEvent.flag) break;
            ++n;
        }
        // With the flag clear, the loop consumes four tokens and this reads the fifth, so a reply
        // of tokens t1 to t5 yields t5; a reply with fewer than five tokens makes nextToken throw
        // NoSuchElementException.
        if (!FtpEvent.flag) {
            address = stringTokenizer.nextToken();
        }
        // The first character of the token is dropped, and the rest is sent to the target after
        // strings[0].
        address = address.substring(1, address.lastIndexOf(""));
        targetFtp.issueCommand(strings[0] + address);
        // Each command runs on its own thread, so neither waits for the other; a failure is
        // reported from its thread through fireFxpFailed and never reaches this method.
        FxpRetr fxpRetr = new FxpRetr(this, sourceFtp, targetFtp, filename);
        fxpRetr.start();
        FxpStor fxpStor = new FxpStor(this, sourceFtp, targetFtp, filename);
        fxpStor.start();
        // Polls every 100 ms until both threads have ended, ignoring an interrupted sleep. The end
        // event then fires even when a thread has already reported a failure.
        while (fxpStor.isAlive() || fxpRetr.isAlive()) {
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
                if (FtpEvent.flag) break;
                continue;
            }
            if (FtpEvent.flag) {
                return;
            }
        }
        this.fireFxpEnd(sourceFtp, targetFtp, filename);
    }

    public void mtransfer(Ftp sourceFtp, Ftp targetFtp, String pattern) throws FtpException {
        // Directories are never copied here. A file is copied only when its name passes the
        // filter, and a pattern that ByteStrings.isNotEmpty rejects lets every file through.
        Matcher filter = this.createFilter(pattern);
        Enumeration enumeration = sourceFtp.getDirListing();
        while (enumeration.hasMoreElements()) {
            FtpFile ftpFile = (FtpFile) enumeration.nextElement();
            String filename = ftpFile.getFilename();
            boolean matches = ftpFile.isDirectory();
            if (!FtpEvent.flag) {
                matches = matches ? false : filter.matches(filename);
            }
            if (matches) {
                this.transfer(sourceFtp, targetFtp, filename);
            }
            if (FtpEvent.flag) break;
        }
    }

    /**
     * Builds one event and delivers it to each registered listener by index order; fireFxpEnd and
     * fireFxpFailed work the same way.
     */
    protected void fireFxpStart(Ftp sourceFtp, Ftp targetFtp, String filename) {
        FxpStartEvent fxpStartEvent = new FxpStartEvent(sourceFtp, targetFtp, filename);
        int n = 0;
        while (n < this.listeners.size()) {
            FxpListener fxpListener = (FxpListener) this.listeners.elementAt(n);
            fxpListener.fxpStart(fxpStartEvent);
            ++n;
            if (FtpEvent.flag) break;
        }
    }

    protected void fireFxpEnd(Ftp sourceFtp, Ftp targetFtp, String filename) {
        FxpEndEvent fxpEndEvent = new FxpEndEvent(sourceFtp, targetFtp, filename);
        int n = 0;
        while (n < this.listeners.size()) {
            FxpListener fxpListener = (FxpListener) this.listeners.elementAt(n);
            fxpListener.fxpEnd(fxpEndEvent);
            ++n;
            if (FtpEvent.flag) break;
        }
    }

    /**
     * Called from the FxpRetr and FxpStor threads, so listeners receive this event off the
     * caller's thread, possibly once from each thread for the same file.
     */
    protected void fireFxpFailed(Ftp sourceFtp, Ftp targetFtp, String filename, Exception exception) {
        FxpFailedEvent fxpFailedEvent = new FxpFailedEvent(sourceFtp, targetFtp, filename, exception);
        int n = 0;
        while (n < this.listeners.size()) {
            FxpListener fxpListener = (FxpListener) this.listeners.elementAt(n);
            fxpListener.fxpFailed(fxpFailedEvent);
            ++n;
            if (FtpEvent.flag) break;
        }
    }

    private Matcher createFilter(String pattern) throws FtpException {
        try {
            // Any exception from the shared factory, such as one for a pattern it cannot parse, is
            // rethrown wrapped in FtpException.
            return ByteStrings.isNotEmpty(pattern) ? factory.create(pattern) : new AcceptAllMatcher();
        } catch (Exception exception) {
            throw new FtpException(exception);
        }
    }

    static {
        // XOR-decode the string table
        String[] stringArray = new String[]{"", ""};
        // Decodes the two command strings used by transfer with the same position-modulo-5 XOR
        // scheme as the event classes, then creates the shared matcher factory.
        for (int k = 0; k < stringArray.length; k++) {
            char[] chars = stringArray[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            stringArray[k] = new String(chars).intern();
        }
        strings = stringArray;
        factory = new RegexMatcherFactory();
    }
}
