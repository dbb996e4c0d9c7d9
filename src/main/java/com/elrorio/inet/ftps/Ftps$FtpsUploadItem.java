/*
 * Background thread that uploads a list of local files over its own Ftps connection, built from
 * the source's host, credentials and settings. For each entry it returns to the base remote
 * directory, enters the entry's directory relative to localDir, uploads regular files under the
 * temporary suffix, and optionally compares checksums. Any exception stops the loop and goes to
 * the owner through Ftps.itemFailed. The finally block always interrupts and disconnects the
 * private connection.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.PathUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class Ftps$FtpsUploadItem extends Thread {

    /**
     * Index 0 names the feature the source must report before checksums are compared; index 1 is
     * the mismatch error message.
     */
    private static final String[] STRINGS;

    private Ftps source = null;
    /**
     * Private connection so this thread's directory changes and uploads leave the source
     * connection untouched.
     */
    private Ftps copy = null;
    /**
     * Passed with each file to copy.upload.
     */
    private String tempSuffix = null;
    private Vector files = null;
    private String remoteDir = null;
    private boolean connected = true;
    /**
     * Set to the entry being processed, on every pass before it is checked or uploaded.
     */
    private File currentFile = null;
    private File localDir = null;
    private boolean verifyChecksum = false;

    final Ftps owner;

    public Ftps$FtpsUploadItem(Ftps owner, Ftps source, String tempSuffix, Vector files, String
            remoteDir, File localDir, boolean verifyChecksum) {
        this.owner = owner;
        this.source = source;
        this.tempSuffix = tempSuffix;
        this.files = files;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
        this.verifyChecksum = verifyChecksum;

        // Only the settings copied here reach the worker; everything else keeps the default of a
        // new Ftps.
        copy = new Ftps(source.getHostname(), source.getUsername(), source.getPassword());
        copy.setPassive(source.getPassive());
        copy.setPort(source.getPort());
        copy.setBlockTransferSize(source.getBlockTransferSize());
        copy.setCompression(source.getCompression());        
        copy.setConnectionType(source.getConnectionType());
        copy.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
        copy.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
        copy.setFtpFileParser(source.getFtpFileParser());
        copy.setLocalDir(source.getLocalDir());
        copy.setLinger(source.getLinger());
        copy.setPortAddress(source.getPortAddress());
        copy.setProxyAuthentication(source.getProxyUsername(), source.getProxyPassword());
        copy.setProxyHost(source.getProxyHostname(), source.getProxyPort());
        copy.setProxyType(source.getProxyType());
        copy.setTimeout(source.getTimeout());
        copy.setListeners(source.getListeners());

        // Copies the source's transfer mode; a failure here is ignored, so construction never
        // fails over the mode.
        try {
            if (source.getMode() == Ftps.ASCII) {
                copy.setAscii();
            } else if (source.getMode() == Ftps.BINARY) {
                copy.setBinary();
            } else if (source.getMode() == Ftps.AUTO) {
                copy.setAuto(true);
            }
        } catch (FtpException e) {
        }
    }

    public synchronized boolean getConnected() {
        return connected;
    }

    /**
     * Exceptions are ignored and connected ends false in every case; run's finally block calls
     * this too.
     */
    public synchronized void cancelTransfer() {
        try {
            copy.interrupt();
            copy.disconnect();
        } catch (Exception e) {
        } finally {
            connected = false;
        }
    }

    @Override
    public void run() {
        try {
            copy.connect();
            // Before the first file the worker is switched to binary with auto mode off.
            copy.setAuto(false);
            copy.setBinary();
            connected = true;

            boolean checksum;
            Enumeration e = files.elements();
            while (e.hasMoreElements()) {
                if (copy.interrupted()) {
                    return;
                }

                // Reset on every entry because the previous one may have entered a subdirectory.
                copy.setDir(remoteDir);
                String target = (String) e.nextElement();
                currentFile = new File(target);

                String relativePath = PathUtils.relativePath(localDir, currentFile);
                if (relativePath != null && !relativePath.equals("")) {
                    // Happens before the isFile check, so a directory entry still changes the
                    // remote directory for that pass.
                    Ftps.enterRelativeDir(copy, relativePath);
                }
                // Entries that are not regular files are skipped without uploading.
                if (!currentFile.isFile()) {
                    continue;
                }
                copy.upload(tempSuffix, currentFile);
                // Checksums are compared only for non-empty files, with verification on, and when
                // the source reports the feature.
                if (currentFile.length() <= 0L) {
                    continue;
                }
                if (!verifyChecksum) {
                    continue;
                }
                if (!source.isFeatureSupported(STRINGS[0])) {
                    continue;
                }
                String dir = copy.getDir();
                boolean endsWith = dir.endsWith("");
                if (!endsWith) {
                    endsWith = dir.endsWith("");
                    if (!endsWith) {
                        dir = dir + "";
                    }
                }
                // The remote path combines the worker's current directory with the local file
                // name.
                checksum = copy.checksum(currentFile, dir + currentFile.getName());
                if (!checksum) {
                    // Thrown inside the loop, so the remaining entries are not uploaded.
                    throw new FtpException(STRINGS[1]);
                }
            }
        } catch (Exception ex) {
            // Covers connect failures as well as upload and checksum errors.
            Ftps.itemFailed(owner, ex);
        } finally {
            cancelTransfer();
        }
    }

    static {
        // Each char is XORed with a key chosen by its index modulo 5, and the interned strings
        // fill the array in order.
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        String decoded = new String(chars).intern();
        limit = length;
        strings[0] = decoded;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int limit2 = length2;
        for (int index2 = 0; limit2 > index2; index2++) {
            char ch2 = chars2[index2];
            int key2;
            switch (index2 % 5) {
                case 0:
                    key2 = 101;
                    break;
                case 1:
                    key2 = 44;
                    break;
                case 2:
                    key2 = 15;
                    break;
                case 3:
                    key2 = 112;
                    break;
                default:
                    key2 = 127;
                    break;
            }
            chars2[index2] = (char) (ch2 ^ key2);
        }
        String decoded2 = new String(chars2).intern();
        limit2 = length2;
        strings[1] = decoded2;
        STRINGS = strings;
    }
}
