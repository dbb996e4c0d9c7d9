/*
 * Abstract base for an FTP-style client session: it keeps connection, login, timeout, encoding,
 * proxy and debug settings behind synchronized accessors, and declares the protocol operations
 * (connect, login, transfers, listings, directory changes) that subclasses implement. Listeners
 * live in a Vector that add and remove replace with an edited copy, so fireEvent can walk the
 * Vector it started on while others register. The concrete helpers build on the abstract
 * operations: getDirListingAsString joins getDirListing results, and deleteDirRecursive walks
 * getDir, setDir, getDirListing, deleteFile and deleteDir. The reader and writer helpers apply the
 * wire encoding. A volatile interrupt flag is set by interrupt, cleared by reset and read through
 * interrupted.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public abstract class FtpImplementation {

    /**
     * Built once in the static block by substring. Index 0 is used by setBlockTransferSize, 1 by
     * deleteDirRecursive, 2 and 3 by debugPrint, and 4 by getDirListingAsString.
     */
    private static final String[] strings;

    public abstract void readResponse() throws FtpException;

    protected static final int DEFAULT_TIMEOUT = 30000;
    protected static final boolean DEFAULT_KEEPALIVE = false;
    /**
     * Instance fields below start from these defaults. The two port numbers are the well-known FTP
     * and SSH ports.
     */
    protected static final int DEFAULT_FTP_PORT = 21;
    protected static final int DEFAULT_SFTP_PORT = 22;

    private static final int defaultBlockSize = 8192;
    /**
     * Starting linger value; setLinger later stores any value with no range check.
     */
    private static final int defaultLinger = -1;

    /**
     * addListener and removeListener replace this reference with an edited clone rather than
     * changing the Vector in place.
     */
    private Vector listeners = new Vector();

    protected Ftp ftp = null;

    protected int timeout = DEFAULT_TIMEOUT;
    protected boolean keepAlive = DEFAULT_KEEPALIVE;
    protected int linger = defaultLinger;
    protected int blockSize = defaultBlockSize;
    protected String host = null;
    protected String portAddress = null;
    protected int port = 0;
    protected String user = null;
    protected String password = null;

    protected String account = null;
    protected String encoding = null;
    /**
     * Volatile so that a call to interrupt from another thread is seen by interrupted without
     * locking; neither method, nor reset, is synchronized.
     */
    protected volatile boolean interrupted = false;

    protected String targetFile = null;
    protected String targetPath = null;

    protected boolean debug = false;
    protected PrintStream debugStream = System.out;

    protected boolean autoMode = false; // Flag for if in auto mode.

    /**
     * encodingWire selects the charset used by getInputStreamReader and getOutputStreamWriter.
     * encodingDisk is the value that getEncoding and setEncoding forward to.
     */
    protected String encodingWire = null;
    protected String encodingDisk = null;

    protected boolean autoDetectIpv6 = false;

    //proxy parameters
    private static final int defaultProxyPort = 1080;
    /**
     * Assigned in the static block, where a static final must be set exactly once.
     * clearProxySettings restores proxyType to this value.
     */
    private static final String defaultProxyType;
    protected String proxyUsername = null;
    protected String proxyPassword = null;
    protected String proxyHostname = null;
    protected int proxyPort = defaultProxyPort;
    protected String proxyType = defaultProxyType;

    static {
        // Runs once at class load, so strings and defaultProxyType are filled before any instance
        // field initializer reads defaultProxyType.
        defaultProxyType = substring("");
        String temp[] = new String[5];
        temp[0] = substring("");
        temp[1] = substring("");
        temp[2] = substring("");
        temp[3] = substring("");
        temp[4] = substring("");
        strings = temp;
    }

    /**
     * XORs each char with one of five fixed values chosen by its position modulo 5; for example,
     * position 7 gives 7 % 5 = 2 and so uses 106, the same value as position 2. The result is
     * interned, so equal results share one String object.
     */
    private static String substring(String arg) {
        char[] cArr = arg.toCharArray();
        int size = cArr.length;
        for (int i = 0; size > i; i++) {
            switch (i % 5) {
                case 0:
                    cArr[i] = (char) (cArr[i] ^ 111);
                    break;
                case 1:
                    cArr[i] = (char) (cArr[i] ^ 62);
                    break;
                case 2:
                    cArr[i] = (char) (cArr[i] ^ 106);
                    break;
                case 3:
                    cArr[i] = (char) (cArr[i] ^ 19);
                    break;
                default:
                    cArr[i] = (char) (cArr[i] ^ 125);
            }
        }
        return new String(cArr).intern();
    }

    /**
     * Only touches the shared Checks counter, and only when FtpEvent.controlFlag is set; every
     * field keeps its declared default.
     */
    public FtpImplementation() {
        if (FtpEvent.controlFlag) {
            Checks.counter++;
        }
    }

    /**
     * Throws NullPointerException on null, so this setter can never store a null Ftp.
     */
    public synchronized void setFtp(Ftp ftp) {
        if (ftp == null) {
            throw new NullPointerException();
        }
        this.ftp = ftp;
    }

    public synchronized void setAutoDetectIpv6(boolean autoDetectIpv6) {
        this.autoDetectIpv6 = autoDetectIpv6;
    }

    public synchronized boolean getAutoDetectIpv6() {
        return this.autoDetectIpv6;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized String getAccount() {
        return this.account;
    }

    public synchronized void setAuto(boolean autoMode) {
        this.autoMode = autoMode;
    }

    public synchronized void setHost(String host) {
        this.host = host;
    }

    public synchronized void setAccount(String account) {
        this.account = account;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized String getUser() {
        return user;
    }

    public synchronized void setUser(String user) {
        this.user = user;
    }

    public abstract void setUseEPSV(boolean flag);

    public abstract boolean getUseEPSV();

    public abstract void setUseEPRT(boolean flag);

    public abstract boolean getUseEPRT();

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        // Zero and negative values are clamped to 0 only when FtpEvent.controlFlag is clear. For
        // example, -5 becomes 0 and 45000 is stored unchanged.
        if (!FtpEvent.controlFlag) if (timeout <= 0) {
            timeout = 0;
        }
        this.timeout = timeout;
    }

    public synchronized void setLinger(int linger) {
        this.linger = linger;
    }

    public synchronized int getLinger() {
        return linger;
    }

    public synchronized void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * The argument is ignored; the stored flag is returned as is.
     */
    public synchronized boolean getKeepAlive(boolean ignored) {
        return keepAlive;
    }

    /**
     * getEncoding and setEncoding are aliases for the disk encoding. The wire encoding is changed
     * only through setWireEncoding.
     */
    public synchronized String getEncoding() {
        return getDiskEncoding();
    }

    public synchronized void setEncoding(String encoding) {
        setDiskEncoding(encoding);
    }

    public abstract void setErrorOnSizeCommand(boolean flag);

    public abstract boolean getErrorOnSizeCommand();

    public boolean interrupted() {
        return interrupted;
    }

    public void interrupt() {
        interrupted = true;
    }

    public void reset() {
        interrupted = false;
    }

    public abstract void connect() throws FtpException;

    public abstract void setDataPort(int port);

    public abstract int getDataPort();

    public abstract void setConnectBeforeCommand(boolean flag);

    public abstract boolean getConnectBeforeCommand();

    public abstract int getDataPortStart();

    public abstract int getDataPortEnd();

    public abstract void setDataPortStart(int dataPortStart);

    public abstract void setDataPortEnd(int dataPortEnd);

    public abstract void connect(boolean autologin) throws FtpException;

    public abstract void login() throws FtpException;

    public abstract void changePassword(String oldPassword, String newPassword) throws FtpException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract String issueCommand(String command) throws FtpException;

    public abstract String issueCommandCheck(String command) throws FtpException;

    public abstract boolean isFeatureSupported(String feature);

    public abstract String upload(InputStream istream, String remoteFile, boolean append, long startPos, long bytesToSend, boolean notification) throws FtpException;

    public abstract void download(OutputStream ostream, String remoteFile, long startPos) throws FtpException;

    public abstract InputStream getInputStream(String remoteFile, long startPos) throws FtpException;

    public abstract OutputStream getOutputStream(String remoteFile, boolean append, long startPos) throws FtpException;

    public abstract String uploadUnique(InputStream istream, String prefix) throws FtpException;

    public abstract long getFileSize(String remoteFile) throws FtpException;

    public abstract Date getFileTimeStamp(String remoteFile) throws FtpException;

    public abstract void setFileTimeStamp(String remoteFile, Date timeStamp) throws FtpException;

    public abstract void setFileCreationTime(String remoteFile, Date creationTime) throws FtpException;

    public abstract void setFileModificationTime(String remoteFile, Date modificationTime) throws FtpException;

    public abstract void deleteFile(String remoteFile) throws FtpException;

    public abstract void renameFile(String remoteFile, String newFilename) throws FtpException;

    public abstract Vector getDirListing(String remoteDir) throws FtpException;

    public abstract Vector getNameListing(String remoteDir) throws FtpException;

    public abstract String getDir() throws FtpException;

    public abstract void setDir(String remoteDir) throws FtpException;

    public abstract void dirUp() throws FtpException;

    public abstract void makeDir(String newDir) throws FtpException;

    public abstract void deleteDir(String remoteDir, boolean recursive) throws FtpException;

    /**
     * Appends each entry's toString followed by strings[4]; an empty listing gives an empty
     * string. When FtpEvent.controlFlag is set, the loop stops after the first entry. The lock is
     * held across getDirListing, so other synchronized calls on this object wait until it returns.
     */
    public synchronized String getDirListingAsString(String remoteDir) throws FtpException {
        StringBuffer sbuff = new StringBuffer();
        Vector dir = getDirListing(remoteDir);
        for (int i = 0; i < dir.size(); i++) {
            sbuff.append(dir.elementAt(i).toString()).append(strings[4]);
            if (!FtpEvent.controlFlag) continue;
            break;
        }
        return sbuff.toString();
    }

    public abstract FtpFile getMachineFileListing(String remoteFile) throws FtpException;

    public abstract Vector getMachineDirListing(String remoteDir) throws FtpException;

    public abstract Vector getMachineDirListing(String remoteDir, String arguments) throws FtpException;

    public abstract Vector getFeatures() throws FtpException;

    public abstract String getSystemType() throws FtpException;

    public abstract String noop() throws FtpException;

    public abstract int getTransferMode();

    public abstract void setTransferMode(int transferMode) throws FtpException;

    public abstract boolean isPassive();

    public abstract void setPassive(boolean passive);

    // Set server address - for NAT capability
    public abstract void setNATAddress(String address) throws FtpException;

    // Get server address - for NAT capability
    public abstract String getNATAddress();

    public abstract void setCompression(boolean compression);

    public abstract boolean getCompression();

    public abstract void setSendBufferSize(int size);

    public abstract void setReceiveBufferSize(int size);

    public abstract int getResponseCode();

    public synchronized int getBlockTransferSize() {
        return blockSize;
    }

    /**
     * Rejects zero and negative sizes with IllegalArgumentException, whose message ends with the
     * rejected value. For example, 0 throws and 4096 is stored.
     */
    public synchronized void setBlockTransferSize(int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException(strings[0] + blockSize);
        }
        this.blockSize = blockSize;
    }

    // debugging mutators and accessors
    public synchronized boolean getDebug() {
        return debug;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized PrintStream getDebugStream() {
        return debugStream;
    }

    public synchronized void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    // listener code
    public void addListener(FtpListener listener) {
        // Works on a clone, so an Enumeration already running in fireEvent over the old Vector is
        // not disturbed; the new Vector is then published under the lock. Adding the same listener
        // twice stores it twice.
        Vector copy = (Vector) listeners.clone();
        copy.addElement(listener);
        synchronized (this) {
            listeners = copy;
        }
    }

    public void removeListener(FtpListener listener) {
        // removeElement drops only the first match, so a listener added twice needs two calls.
        // Removing a listener that is absent publishes an unchanged copy.
        Vector copy = (Vector) listeners.clone();
        copy.removeElement(listener);
        synchronized (this) {
            listeners = copy;
        }
    }

    /**
     * Returns the live Vector itself, not a copy.
     */
    public synchronized Vector getListeners() {
        return listeners;
    }

    public synchronized void setListeners(Vector listeners) {
        this.listeners = listeners;
    }

    public synchronized void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public synchronized void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * event.accept chooses which listener callback to run. When FtpEvent.controlFlag is set, only
     * the first listener is reached. Callbacks run while this object's lock is held.
     */
    protected synchronized void fireEvent(FtpEvent event) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            FtpListener listener = (FtpListener) e.nextElement();
            event.accept(listener);
            if (!FtpEvent.controlFlag) continue;
            break;
        }
    }

    protected synchronized boolean hasListeners() {
        int size = listeners.size();
        // When FtpEvent.controlFlag is clear, the size is folded to 1 or 0, so any non-empty list
        // gives true. When it is set, the low bit of the raw size decides: 3 gives true and 2
        // gives false.
        if (!FtpEvent.controlFlag) size = size > 0 ? 1 : 0;
        return (size & 1) != 0;
    }

    protected synchronized InputStreamReader getInputStreamReader(InputStream input) throws FtpException {
        try {
            // A null or empty wire encoding falls back to the platform default charset. Any
            // failure, such as an unknown charset name, is rethrown as FtpException carrying the
            // cause.
            if (encodingWire == null || encodingWire.length() == 0) {
                return new InputStreamReader(input);
            }
            return new InputStreamReader(input, encodingWire);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    protected synchronized OutputStreamWriter getOutputStreamWriter(OutputStream output) throws FtpException {
        try {
            // Same charset choice as getInputStreamReader, but only UnsupportedEncodingException
            // is wrapped here.
            if (encodingWire == null || encodingWire.length() == 0) {
                return new OutputStreamWriter(output);
            }
            return new OutputStreamWriter(output, encodingWire);
        } catch (UnsupportedEncodingException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    protected synchronized void debugPrint(String message) {
        // Prints nothing unless debug is on, and skips null or whitespace-only messages. The
        // untrimmed message is what gets printed.
        if (debug) {
            if (message == null) {
                return;
            }
            String trimmed = message.trim();
            if (trimmed.length() == 0) {
                return;
            }
            String left = message;
            // Only when FtpEvent.controlFlag is clear, a message starting with strings[3] is
            // replaced whole by strings[2].
            if (!FtpEvent.controlFlag) left = left.startsWith(strings[3]) ? strings[2] : message;
            debugStream.println(left);
        }
    }

    protected void skip(InputStream input, long start) throws FtpException {
        try {
            // skipNBytes throws EOFException, an IOException, if the stream ends before start
            // bytes are skipped, so a start past the end surfaces as FtpException; a start of 0 or
            // less skips nothing.
            input.skipNBytes(start);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Changes into remoteDir and lists it with an empty path. Plain files go to deleteFile and
     * subdirectories to deleteDir with recursive set. It then returns to the starting directory
     * and removes remoteDir itself non-recursively. Entries named strings[1] are skipped.
     */
    protected synchronized void deleteDirRecursive(String remoteDir) throws FtpException {
        String originalDir = getDir();
        setDir(remoteDir);
        Vector elements = getDirListing("");
        for (int i = 0; i < elements.size(); i++) {
            FtpFile file = (FtpFile) elements.elementAt(i);
            String filename = file.getFilename();
            // When FtpEvent.controlFlag is set, every entry, file or not, takes this branch.
            // Otherwise a directory with an empty name is neither recursed into nor deleted.
            if (file.isDirectory() || FtpEvent.controlFlag) {
                if (!filename.equals("") || FtpEvent.controlFlag) {
                    if (filename.equals(strings[1])) {

                    } else {
                        deleteDir(filename, true);
                    }
                    continue;
                }
            } else {
                deleteFile(filename);
                continue;
            }
        }
        setDir(originalDir);
        // An empty remoteDir, or one equal to strings[1], is not removed at the end unless
        // FtpEvent.controlFlag is set; strings[1] is never removed.
        if (!remoteDir.equals("") || FtpEvent.controlFlag) {
            if (remoteDir.equals(strings[1])) {

            } else {
                deleteDir(remoteDir, false);
            }
        }
    }

    public String getDiskEncoding() {
        return encodingDisk;
    }

    public void setDiskEncoding(String encoding) {
        this.encodingDisk = encoding;
    }

    public String getWireEncoding() {
        return encodingWire;
    }

    public void setWireEncoding(String encoding) {
        this.encodingWire = encoding;
    }

    public void setPortAddress(String address) {
        this.portAddress = address;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    //	proxy getters and setters
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public String getProxyHostname() {
        return this.proxyHostname;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getProxyType() {
        return this.proxyType;
    }

    public void setProxyHost(String hostname, int port) {
        this.proxyHostname = hostname;
        this.proxyPort = port;
    }

    public void setProxyType(String type) {
        this.proxyType = type;
    }

    /**
     * Restores exactly the proxy values a new instance starts with: null credentials and hostname,
     * port 1080 and the default type.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }
}
