/*
 * Background thread that downloads a list of remote paths over its own Ftps connection, built from
 * the source's host, credentials and settings. For each entry it returns to the base remote
 * directory, enters the entry's relative subdirectory and a matching local directory, downloads
 * the file, and optionally compares checksums. Any exception ends the loop and is handed to the
 * owner through Ftps.itemFailed. The finally block always interrupts and disconnects the private
 * connection.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.util.PathUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class Ftps$FtpsDownloadItem extends Thread {
    /**
     * Index 0 names the feature the source must report before checksums are compared; index 1 is
     * the mismatch error message.
     */
    private static final String[] STRINGS;

    private Ftps source = null;
    /**
     * Private connection so this thread's directory changes and transfers do not touch the source
     * connection.
     */
    private Ftps copy = null;
    /**
     * Holds String paths; each is read as a remote path below remoteDir.
     */
    private Vector files = null;
    private boolean verifyChecksum = false;
    private String remoteDir = null;
    private File localDir = null;
    /**
     * Read through the synchronized getter; cancelTransfer sets it false.
     */
    private boolean connected = true;

    final Ftps owner;

    public Ftps$FtpsDownloadItem(Ftps owner, Ftps source, Vector files, boolean verifyChecksum, String
                                remoteDir, File localDir) {
        this.owner = owner;
        this.source = source;
        this.files = files;
        this.verifyChecksum = verifyChecksum;
        this.remoteDir = remoteDir;
        this.localDir = localDir;

        // Only the settings copied below reach the worker; anything else keeps the default of a
        // new Ftps.
        copy = new Ftps(source.getHostname(), source.getUsername(), source.getPassword());
        copy.setConnectionType(source.getConnectionType());
        copy.setPassive(source.getPassive());
        copy.setPort(source.getPort());
        copy.setBlockTransferSize(source.getBlockTransferSize());
        copy.setCompression(source.getCompression());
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
    }

    public synchronized boolean getConnected() {
        return connected;
    }

    /**
     * Exceptions from interrupting or disconnecting are ignored, and connected becomes false in
     * every case. run also calls this from its finally block, so an external cancel and the normal
     * end both pass through here.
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
            // The worker always downloads in binary, whatever mode the source uses.
            copy.setAuto(false);
            copy.setBinary();
            connected = true;

            Enumeration e = files.elements();
            while (e.hasMoreElements()) {
                // Checked once per entry before it starts; returning still passes through the
                // finally block, which disconnects.
                if (copy.interrupted()) {
                    return;
                }
                // Reset on every entry because the previous entry may have left both directories
                // pointing at a subdirectory.
                copy.setDir(remoteDir);
                copy.setLocalDir(localDir);
                String target = (String) e.nextElement();
                File file = new File(target);
                String ftpPath = PathUtils.relativePath(new File(remoteDir), file);

                // A null or empty relative path means the file sits directly in remoteDir, so no
                // directory change is made.
                if (ftpPath != null && !ftpPath.equals("")) {
                    copy.setDir(ftpPath);
                    copy.setLocalDir(copy.makeLocalDir(ftpPath));
                }
                copy.download(file.getName());
                // Built from the worker's local directory at this point, which is the subdirectory
                // when one was entered.
                File localFile = new File(copy.getLocalDir() + "/" + file.getName());
                // Checksums are compared only for non-empty local files, with verification on, and
                // when the source, not the worker, reports the feature.
                if (localFile.length() <= 0L) {
                    continue;
                }
                if (!verifyChecksum) {
                    continue;
                }
                if (!source.isFeatureSupported(STRINGS[0])) {
                    continue;
                }
                String path = copy.getDir();
                boolean checksum;
                // A separator is added unless the path already ends in "/" or "\", so "/pub/a"
                // becomes "/pub/a/" before the name is appended.
                if (!path.endsWith("/")) {
                    if (!path.endsWith("\\")) {
                        path = path + "/";
                    }
                }
                checksum = copy.checksum(localFile, path + file.getName());

                if (!checksum) {
                    // Thrown inside the loop, so the remaining entries are not downloaded.
                    throw new FtpException(STRINGS[1]);
                }
            }
        } catch (Exception ex) {
            // Covers connect failures as well as transfer and checksum errors.
            Ftps.itemFailed(owner, ex);
        } finally {
            cancelTransfer();
        }
    }

    static {
        // Each char of the input is XORed with the key for its index modulo 5, and the interned
        // result is stored in order.
        String[] strings = new String[2];
        char[] chars = "Run9".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 101;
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
                    key2 = 10;
                    break;
                case 1:
                    key2 = 54;
                    break;
                case 2:
                    key2 = 60;
                    break;
                case 3:
                    key2 = 122;
                    break;
                default:
                    key2 = 101;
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
