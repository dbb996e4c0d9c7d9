/*
 * Downloads a list of remote files on a background thread through a second Ftp client, worker,
 * built from the source client's settings so the transfer runs on its own connection. The
 * constructor copies the settings. run connects, switches to binary, then for each path moves into
 * its subdirectory, downloads the file and can verify its checksum, and calls cancelTransfer at
 * the end in every case. Other threads poll getConnected and getFailure. They may also call
 * cancelTransfer to interrupt and disconnect worker, which ends the loop and suppresses the
 * failure.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.PathUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class Ftp$FtpDownloadItem extends Thread {
    private Ftp source = null, worker = null;
    /**
     * Remote file paths as Strings; run casts each element, so an element of another type stops
     * the run with a ClassCastException.
     */
    private Vector files = null;
    private boolean useChecksum = false;
    private String remoteDir = null;
    private File localDir = null;
    /**
     * Starts true even before run connects; cancelTransfer sets it false whether or not disconnect
     * succeeded.
     */
    private boolean connected = true;
    /**
     * Stays null on success and when worker was interrupted, so a cancel is not reported as an
     * error.
     */
    private Exception failure = null;
    final Ftp outer;
    private static final String[] strings;
    public Ftp$FtpDownloadItem(Ftp outer, Ftp source, Vector files, boolean useChecksum, String remoteDir, File localDir) {
        this.outer = outer;
        this.source = source;
        this.files = files;
        this.useChecksum = useChecksum;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
        // All transfer commands go through worker; run consults source only to ask whether the
        // checksum feature is supported.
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
        // Proxy settings are read from the implementation object behind source, not from source
        // itself.
        this.worker.setProxyAuthentication(Ftp.getImplementation(source).getProxyUsername(),
                Ftp.getImplementation(source).getProxyPassword());
        this.worker.setProxyHost(Ftp.getImplementation(source).getProxyHostname(),
                Ftp.getImplementation(source).getProxyPort());
        this.worker.setProxyType(Ftp.getImplementation(source).getProxyType());
        this.worker.setTimeout(source.getTimeout());
        this.worker.setUseEPRT(source.getUseEPRT());
        this.worker.setUseEPSV(source.getUseEPSV());
        // worker is given the listener collection of source's implementation, so its transfer
        // events reach the listeners registered on source.
        Ftp.getImplementation(this.worker).setListeners(Ftp.getImplementation(source).getListeners());
    }

    public synchronized boolean getConnected() {
        return connected;
    }

    public synchronized Exception getFailure() {
        return failure;
    }

    /**
     * Interrupts and disconnects worker, swallowing any exception, and marks the item
     * disconnected; run calls it in its finally block, so it also runs after a normal finish.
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
            // Automatic mode is switched off and binary set, so downloads ignore source's transfer
            // mode.
            worker.setAuto(false);
            worker.setBinary();
            connected = true;
            Enumeration e = files.elements();
            // The interrupted check lets cancelTransfer stop the loop between files.
            while (e.hasMoreElements() && !worker.interrupted()) {
                // Both directories are reset for every file because a previous file in a
                // subdirectory left worker inside it.
                worker.setDir(remoteDir);
                worker.setLocalDir(localDir);
                String filename = (String)e.nextElement();
                File file = new File(filename);
                // The path relative to remoteDir decides whether the file sits in a subdirectory;
                // null or empty means it lies directly under remoteDir.
                String dirPart = PathUtils.getRelativePath(new File(remoteDir), file);
                if(dirPart != null && !dirPart.equals("")) {
                    Ftp.checkLocalName(worker.getLocalDir(), dirPart);
                    worker.setDir(dirPart);
                    // worker's local directory becomes the one makeLocalDir returns for that
                    // subdirectory, so the download is written there.
                    worker.setLocalDir(worker.makeLocalDir(dirPart));
                }
                Ftp.checkLocalName(worker.getLocalDir(), file.getName());
                worker.download(file.getName());
                File localFile = new File(worker.getLocalDir()
                        + "" + file.getName());
                // Checksums are compared only for non-empty local files, only when requested, and
                // only if source reports the feature named by strings[1]; otherwise the file is
                // kept as is.
                if (localFile.length() > 0 && useChecksum == true) {
                    if (source.isFeatureSupported(strings[1])) {
                        String dir = worker.getDir();
                        if (!dir.endsWith("") && !dir.endsWith("")) {
                            dir += "";
                        }
                        // A mismatch throws with strings[0] as the message, which aborts the
                        // remaining files.
                        if (!worker.checksum(localFile, dir + file.getName())) {
                            throw new FtpException(strings[0]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is always printed, but an exception caused by cancelling is not kept
            // as the failure.
            failure = worker.interrupted() ? null : e;
        } finally {
            cancelTransfer();
        }
    }
    // strings are stored XOR-encoded and decoded when the class is loaded
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        // Each character is XORed with a key chosen by its index modulo 5, cycling through 48, 93,
        // 65, 22 and 127; index 7 gives 7 % 5 = 2 and key 65.
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        decoded[0] = (new String(chars)).intern();
        chars = "".toCharArray();
        for (int i = 0, n = (chars.length); i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        decoded[1] = (new String(chars)).intern();
        strings = decoded;
    }
}
