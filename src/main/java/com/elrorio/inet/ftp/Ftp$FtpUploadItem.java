/*
 * Uploads a list of local files on a background thread through a second Ftp client, worker,
 * configured from the source client so the transfer runs on its own connection. The constructor
 * copies the connection settings and source's transfer mode. For each path, run recreates the
 * path's directory on the server, uploads regular files with the given temporary suffix and can
 * verify the checksum. cancelTransfer interrupts and disconnects worker. run calls it when done,
 * and another thread may call it early to stop between files, in which case no failure is
 * recorded.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.PathUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class Ftp$FtpUploadItem extends Thread {
    private Ftp source = null, worker = null;
    private String tempSuffix = null;
    /**
     * Local file paths as Strings; entries that are not regular files, such as directories, only
     * get their remote directory created.
     */
    private Vector files = null;
    private String remoteDir = null;
    /**
     * True from construction; cancelTransfer sets it false once worker has been told to
     * disconnect.
     */
    private boolean connected = true;
    /**
     * currentFile is the file being processed, so after a failure it names the file run stopped
     * at; localDir is the base that remote relative paths are taken from.
     */
    private File currentFile = null, localDir = null;
    private boolean useChecksum = false;
    private Exception failure = null;
    final Ftp outer;
    private static final String[] strings;
    public Ftp$FtpUploadItem(Ftp outer, Ftp source, String tempSuffix, Vector files, String remoteDir, File localDir, boolean useChecksum) {
        this.outer = outer;
        this.source = source;
        this.tempSuffix = tempSuffix;
        this.files = files;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
        this.useChecksum = useChecksum;
        // All later commands go through worker; source is asked only whether the checksum feature
        // is supported.
        this.worker = new Ftp(source.getHostname(), source.getUsername(), source.getPassword());
        this.worker.setPassive(source.getPassive());
        this.worker.setPort(source.getPort());
        this.worker.setConnectBeforeCommand(source.getConnectBeforeCommand());
        this.worker.setBlockTransferSize(source.getBlockTransferSize());
        this.worker.setCompression(source.getCompression());
        this.worker.setDataPortRange(source.getDataPortStart(),
                source.getDataPortEnd());
        this.worker.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
        this.worker.setFtpFileParser(source.getFtpFileParser());
        this.worker.setLocalDir(source.getLocalDir());
        this.worker.setLinger(source.getLinger());
        // An exception while copying the NAT address is ignored, so the item is still built.
        try {
            this.worker.setNATAddress(source.getNATAddress());
        } catch (Exception e) {}
        this.worker.setPortAddress(source.getPortAddress());
        // Proxy details come from source's implementation object rather than from source.
        this.worker.setProxyAuthentication(Ftp.getImplementation(source).getProxyUsername(),
                Ftp.getImplementation(source).getProxyPassword());
        this.worker.setProxyHost(Ftp.getImplementation(source).getProxyHostname(),
                Ftp.getImplementation(source).getProxyPort());
        this.worker.setProxyType(Ftp.getImplementation(source).getProxyType());
        this.worker.setTimeout(source.getTimeout());
        this.worker.setUseEPRT(source.getUseEPRT());
        this.worker.setUseEPSV(source.getUseEPSV());
        // Sharing source's listener collection lets worker's transfer events reach whoever listens
        // on source.
        Ftp.getImplementation(this.worker).setListeners(Ftp.getImplementation(source).getListeners());
        // Unlike a download, the upload keeps source's mode: ASCII, binary or automatic. An
        // FtpException while setting it is ignored and the item is still built.
        try {
            if (source.getMode() == Ftp.ASCII) {
                this.worker.setAscii();
            }
            if (source.getMode() == Ftp.BINARY) {
                this.worker.setBinary();
            }
            if (source.getMode() == Ftp.AUTO) {
                this.worker.setAuto(true);
            }
        } catch (FtpException e) {}
    }

    public synchronized boolean getConnected() {
        return connected;
    }

    public synchronized Exception getFailure() {
        return failure;
    }

    /**
     * Exceptions from interrupt or disconnect are swallowed; connected is cleared in finally, so
     * it drops even then.
     */
    public synchronized void cancelTransfer() {
        try {
            worker.interrupt();
            worker.disconnect();
        } catch (Exception e) {
        } finally {
            connected = false;
        }
    }

    @Override
    public void run() {
        try {
            worker.connect();
            connected = true;
            Enumeration e = files.elements();
            // Checking interrupted before each file lets cancelTransfer stop the loop at the next
            // file boundary.
            while (e.hasMoreElements() && !worker.interrupted()) {
                // Resetting to remoteDir for every file undoes any directory change the previous
                // iteration made on worker.
                worker.setDir(remoteDir);
                String name = (String)e.nextElement();
                currentFile = new File(name);
                // The path relative to localDir reproduces the local layout on the server; null or
                // empty means the file goes straight into remoteDir.
                String relativePath = PathUtils.getRelativePath(localDir, currentFile);
                if(relativePath != null && !relativePath.equals("")) {
                    Ftp.makeRemoteDirectory(worker, relativePath);
                }
                // Directories and missing paths are not uploaded; only their remote directory is
                // created above.
                if (currentFile.isFile()) {
                    worker.upload(tempSuffix, currentFile);
                    // The checksum runs only for non-empty files, only when requested, and only if
                    // source reports the feature named by strings[1].
                    if (currentFile.length() > 0 && useChecksum == true) {
                        if (source.isFeatureSupported(strings[1])) {
                            String dir = worker.getDir();
                            if (!dir.endsWith("") && !dir.endsWith("")) {
                                dir += "";
                            }
                            // The remote path is worker's current directory plus the file name; a
                            // mismatch throws with strings[0] as the message and stops the
                            // remaining uploads.
                            if (!worker.checksum(currentFile, dir + currentFile.getName())) {
                                throw new FtpException(strings[0]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An interrupted worker means the transfer was cancelled, so the exception is dropped
            // instead of being recorded.
            failure = worker.interrupted() ? null : e;
        } finally {
            cancelTransfer();
        }
    }
    // strings are stored XOR-encoded and decoded when the class is loaded
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        // The XOR key cycles by index modulo 5 through 106, 91, 67, 117 and 102; index 8 gives 8 %
        // 5 = 3 and key 117.
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        decoded[0] = (new String(chars)).intern();
        chars = "".toCharArray();
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        decoded[1] = (new String(chars)).intern();
        strings = decoded;
    }
}
