package com.elrorio.inet.ftp;

import com.elrorio.util.ByteStrings;
import com.elrorio.util.DirectoryWalker;
import com.elrorio.util.FileTreeUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.LicenseChecker;
import com.elrorio.util.match.FileNameMatcher;
import com.elrorio.util.match.FileNameMatcherFactory;
import com.elrorio.util.match.MatchAllMatcher;
import com.elrorio.util.match.RegexMatcherFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>A convenience facade over an {@link FtpImplementation}. This class
 * provides versions of most of the {@link FtpImplementation} methods.</p>
 */
public class Ftp {

    /**
     * Transfer mode constant: auto.
     */
    public static final int AUTO = 0;
    /**
     * Transfer mode constant: ASCII.
     */
    public static final int ASCII = 1;
    /**
     * Transfer mode constant: binary.
     */
    public static final int BINARY = 2;
    /**
     * The name used to reference the current directory.
     */
    public static final String CURRENT_DIR = "";
    /**
     * The name used to reference the parent directory.
     */
    public static final String UP_DIR;
    private static final FileNameMatcherFactory filterFactory;
    private File localDir = null;
    private FtpFileParser fileParser = null;
    private FtpImplementation implementation = null;
    private Vector downloadItems = new Vector();
    private Vector uploadItems = new Vector();
    private static final String[] strings;

    static {
        UP_DIR = decode("");
        strings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        filterFactory = new RegexMatcherFactory();
    }

    /**
     * Reverses the XOR masking applied to the string constants.
     *
     * @param encoded the masked string.
     * @return the plain string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Create a default Ftp object. Default values for username, password,
     * hostname, etc. are not set and must be set before this object can be
     * used.
     */
    public Ftp() {
        this(new FtpBaseImplementation());
    }

    /**
     * Create a default Ftp object using a custom <code>FtpImplementation</code>.
     * Default values for username, password, hostname, etc. are not set
     * and must be set before this object can be used.
     *
     * @throws RuntimeException if the license check fails.
     */
    public Ftp(FtpImplementation implementation) {
        LicenseChecker checker = new LicenseChecker();
        if (!FtpEvent.controlFlag) {
            if (!checker.checkLicense()) {
                throw new RuntimeException(checker.getLog());
            }
            this.implementation = implementation;
            this.implementation.setFtp(this);
        }
    }

    /**
     * Create an Ftp object with an username, password, and hostname.
     */
    public Ftp(String hostname, String username, String password) {
        this(hostname, username, password, new FtpBaseImplementation());
    }

    /**
     * Create an Ftp object with an username, password, and hostname using a
     * custom <code>FtpImplementation</code>.
     */
    public Ftp(String hostname, String username, String password,
               FtpImplementation implementation) {
        this(implementation);
        this.implementation.setHost(hostname);
        this.implementation.setUser(username);
        this.implementation.setPassword(password);
    }

    /**
     * Create an Ftp object with an username, password, account string, and hostname.
     */
    public Ftp(String hostname, String username, String password, String account) {
        this(hostname, username, password, new FtpBaseImplementation());
        setAccount(account);
    }

    /**
     * Create an Ftp object with an username, password, hostname and port.
     */
    public Ftp(String hostname, String username, String password, int port) {
        this(hostname, username, password, port, new FtpBaseImplementation());
    }

    /**
     * Create an Ftp object with an username, password, hostname and port
     * using a custom <code>FtpImplementation</code>.
     */
    public Ftp(String hostname, String username, String password, int port, FtpImplementation implementation) {
        this(hostname, username, password, implementation);
        this.implementation.setPort(port);
    }

    /**
     * Create an Ftp object with an username, password, and hostname. Sets
     * the directory used for local storage.
     */
    public Ftp(String hostname, String username, String password,
               File localDirectory) {
        this(hostname, username, password, localDirectory,
                new FtpBaseImplementation());
    }

    /**
     * Create an Ftp object with an username, password, and hostname. Sets
     * the directory used for local storage, using a custom
     * <code>FtpImplementation</code>.
     */
    public Ftp(String hostname, String username, String password, File localDirectory, FtpImplementation implementation) {
        this(hostname, username, password, implementation);
        localDir = localDirectory;
    }

    /**
     * Sets whether IPv6 addresses should be detected automatically.
     *
     * @param autodetect <code>true</code> to enable automatic IPv6 detection.
     */
    public synchronized void setAutoDetectIpv6(boolean autodetect) {
        implementation.setAutoDetectIpv6(autodetect);
    }

    /**
     * Returns whether IPv6 addresses are detected automatically.
     *
     * @return <code>true</code> if automatic IPv6 detection is enabled.
     */
    public synchronized boolean getAutoDetectIpv6() {
        return implementation.getAutoDetectIpv6();
    }

    /**
     * Configures user/password authentication for connecting through a proxy server.
     *
     * @param username Username for proxy authentication.
     * @param password Password for proxy authentication.
     */
    public void setProxyAuthentication(String username, String password) {
        implementation.setProxyAuthentication(username, password);
    }

    /**
     * Configure the proxy server to use with this object.
     *
     * @param server Proxy server hostname or address.
     * @param port   Port of the proxy server.
     */
    public void setProxyHost(String server, int port) {
        implementation.setProxyHost(server, port);
    }

    /**
     * Specifies what type of proxy is being used.
     *
     * @param method Proxy type to use.
     */
    public void setProxyType(String method) {
        implementation.setProxyType(method);
    }

    /**
     * Clears all proxy settings.
     */
    public void clearProxySettings() {
        implementation.clearProxySettings();
    }

    /**
     * Sets ASCII transfer mode.
     *
     * @throws FtpException if an ASCII mode cannot be set.
     */
    public synchronized void setAscii() throws FtpException {
        implementation.setTransferMode(ASCII);
    }

    /**
     * Sets the auto mode of the implementation.
     *
     * @param autoMode the auto mode value.
     */
    public synchronized void setAuto(boolean autoMode) {
        implementation.setAuto(autoMode);
    }

    /**
     * Sets binary transfer mode.
     *
     * @throws FtpException if a binary mode cannot be set.
     */
    public synchronized void setBinary() throws FtpException {
        implementation.setTransferMode(BINARY);
    }

    /**
     * Set block size. This determines how often listeners are notified.
     *
     * @param size the block size in bytes.
     */
    public synchronized void setBlockTransferSize(int size) {
        implementation.setBlockTransferSize(size);
    }

    /**
     * Get the size of a transferred block.
     *
     * @return the block size in bytes.
     */
    public synchronized int getBlockTransferSize() {
        return implementation.getBlockTransferSize();
    }

    /**
     * Set the character encoding.
     *
     * @param encoding value to specify.
     */
    public synchronized void setCharacterEncoding(String encoding) {
        implementation.setEncoding(encoding);
    }

    /**
     * Get the character encoding currently in use.
     *
     * @return the character encoding in use for this implementation.
     */
    public synchronized String getCharacterEncoding() {
        return implementation.getEncoding();
    }

    /**
     * Specifies whether a connection should be made before a command is sent.
     *
     * @param enabled <code>true</code> to connect before sending commands.
     */
    public synchronized void setConnectBeforeCommand(boolean enabled) {
        implementation.setConnectBeforeCommand(enabled);
    }

    /**
     * Returns whether this Ftp connects to the server before issuing commands.
     *
     * @return <code>true</code> if a connection is made before commands are sent.
     * @see #setConnectBeforeCommand
     */
    public synchronized boolean getConnectBeforeCommand() {
        return implementation.getConnectBeforeCommand();
    }

    /**
     * Returns <code>true</code> if this client is currently connected to a
     * server, and <code>false</code> otherwise.
     *
     * @return <code>true</code> if this client is currently connected to a
     * server, and <code>false</code> otherwise.
     */
    public synchronized boolean isConnected() {
        return implementation.isConnected();
    }

    /**
     * Sets the port used for data connections. Errors are printed to
     * standard error.
     *
     * @param port The port number.
     */
    public void setDataPort(int port) {
        try {
            implementation.setDataPortStart(port);
            implementation.setDataPortEnd(port);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns the port used for data connections.
     */
    public int getDataPort() {
        return implementation.getDataPort();
    }

    /**
     * Returns the local data port end.
     *
     * @return the data port end.
     */
    public synchronized int getDataPortEnd() {
        return implementation.getDataPortEnd();
    }

    /**
     * Sets the local data port range.
     *
     * @param start the data port start.
     * @param end   the data port end.
     */
    public synchronized void setDataPortRange(int start, int end) {
        implementation.setDataPortEnd(end);
        implementation.setDataPortStart(start);
    }

    /**
     * Gets the local data port start.
     *
     * @return the data port start.
     */
    public synchronized int getDataPortStart() {
        return implementation.getDataPortStart();
    }

    /**
     * Set whether debug information will be output. Use
     * {@link #setDebugStream} to set the debug printstream.
     *
     * @param debug <code>true</code> to enable debugging.
     */
    public synchronized void setDebug(boolean debug) {
        implementation.setDebug(debug);
    }

    /**
     * Returns the debug state.
     *
     * @return <code>true</code> if debugging is enabled.
     */
    public synchronized boolean getDebug() {
        return implementation.getDebug();
    }

    /**
     * Set the PrintStream used for debugging.
     *
     * @param ps printstream for debug
     */
    public synchronized void setDebugStream(PrintStream ps) {
        implementation.setDebugStream(ps);
    }

    /**
     * Get the PrintStream used for debugging.
     *
     * @return printstream for debug
     */
    public synchronized PrintStream getDebugStream() {
        return implementation.getDebugStream();
    }

    /**
     * Set the remote directory.
     *
     * @param dir the directory path.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void setDir(String dir) throws FtpException {
        implementation.setDir(dir);
    }

    /**
     * Gets the remote directory.
     *
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String getDir()
            throws FtpException {
        return implementation.getDir();
    }

    /**
     * Get the directory listing. The argument is interpreted by the server.
     *
     * @param dirname the directory path.
     * @return Enumeration of {@link FtpFile} objects.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized Enumeration getDirListing(String dirname)
            throws FtpException {
        return implementation.getDirListing(dirname).elements();
    }

    /**
     * Get the directory listing.
     *
     * @return Enumeration contains {@link FtpFile} objects.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized Enumeration getDirListing()
            throws FtpException {
        return getDirListing(CURRENT_DIR);
    }

    /**
     * Get the directory listing as a string. The argument is interpreted by
     * the server.
     *
     * @param dirname the directory path.
     * @return the directory listing.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String getDirListingAsString(String dirname)
            throws FtpException {
        return implementation.getDirListingAsString(dirname);
    }

    /**
     * Get the directory listing as a string.
     *
     * @return the directory listing.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String getDirListingAsString()
            throws FtpException {
        return getDirListingAsString(CURRENT_DIR);
    }

    /**
     * Get the listing of the current directory, filtered by the expression
     * parameter.
     *
     * @param expression the filter expression.
     * @return Enumeration of the matching {@link FtpFile} objects.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized Enumeration getDirListingRegex(String expression)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        FileNameMatcher filter = createFilter(expression);
        Vector filteredList = new Vector();
        Enumeration fileList = implementation.getDirListing("").elements();
        while (fileList.hasMoreElements()) {
            if (eventFlag) {
                return fileList;
            }
            FtpFile file = (FtpFile) fileList.nextElement();
            boolean match = filter.matches(file.getFilename());
            if (!eventFlag && match) {
                filteredList.add(file);
            }
            if (eventFlag) {
                break;
            }
        }
        return filteredList.elements();
    }

    /**
     * Sets the remote directory to the directory above.
     *
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void setDirUp()
            throws FtpException {
        implementation.dirUp();
    }

    /**
     * Specifies whether an error of the SIZE command should raise an
     * FtpException.
     *
     * @param errorOnSizeCommand <code>true</code> to throw on
     *                           SIZE command errors.
     * @see #getErrorOnSizeCommand
     * @see #getFilesize
     */
    public void setErrorOnSizeCommand(boolean errorOnSizeCommand) {
        implementation.setErrorOnSizeCommand(errorOnSizeCommand);
    }

    /**
     * Returns whether an error of the SIZE command raises an FtpException.
     *
     * @return <code>true</code> if SIZE command errors are thrown.
     * @see #setErrorOnSizeCommand(boolean)
     */
    public boolean getErrorOnSizeCommand() {
        return implementation.getErrorOnSizeCommand();
    }

    /**
     * Indicates whether the specified feature is supported by the FTP server.
     *
     * @param featureName A feature name as reported by the server.
     * @return <code>true</code> if the feature is supported.
     * @throws FtpException thrown if an error occurs.
     */
    public boolean isFeatureSupported(String featureName) throws FtpException {
        return implementation.isFeatureSupported(featureName);
    }

    /**
     * Returns an enumeration of all feature names reported by the FTP server.
     *
     * @return An enumeration of feature names.
     * @throws FtpException thrown if an error occurs.
     */
    public Enumeration getFeatures() throws FtpException {
        return implementation.getFeatures().elements();
    }

    /**
     * Set a new timestamp for a file.
     *
     * @param filename  the name of the file to use.
     * @param timestamp the new timestamp for the file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void setFileTimestamp(String filename, Date timestamp) throws FtpException {
        implementation.setFileTimeStamp(filename, timestamp);
    }

    /**
     * Gets the timestamp for a file.
     *
     * @param filename the name of the file to use.
     * @return the timestamp on the file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized Date getFileTimestamp(String filename) throws FtpException {
        return implementation.getFileTimeStamp(filename);
    }

    /**
     * Sets the creation time of a file.
     *
     * @param filename     the name of the file to use.
     * @param creationTime the new creation time for the file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void setFileCreationTime(String filename, Date creationTime) throws FtpException {
        implementation.setFileCreationTime(filename, creationTime);
    }

    /**
     * Sets the modification time of a file.
     *
     * @param filename         the name of the file to use.
     * @param modificationTime the new modification time for the file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void setFileModificationTime(String filename, Date modificationTime) throws FtpException {
        implementation.setFileModificationTime(filename, modificationTime);
    }

    /**
     * Get the size of a file.
     *
     * @param filename the name of the file to use.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized long getFilesize(String filename)
            throws FtpException {
        return implementation.getFileSize(filename);
    }

    /**
     * Sets an FtpFileParser for parsing file listings.
     *
     * @param fileParser a custom FtpFileParser for parsing file listings.
     */
    public synchronized void setFtpFileParser(FtpFileParser fileParser) {
        this.fileParser = fileParser;
    }

    /**
     * Get the <code>FtpFileParser</code>.
     *
     * @return the <code>FtpFileParser</code> currently in use.
     */
    public FtpFileParser getFtpFileParser() {
        return fileParser;
    }

    /**
     * Set the hostname of the server.
     *
     * @param hostname the hostname.
     */
    public synchronized void setHostname(String hostname) {
        implementation.setHost(hostname);
    }

    /**
     * Set account string.
     *
     * @param account Account string.
     */
    public synchronized void setAccount(String account) {
        implementation.setAccount(account);
    }

    /**
     * Get account string.
     *
     * @return account Account string.
     */
    public synchronized String getAccount() {
        return implementation.getAccount();
    }

    /**
     * Get the hostname of the server.
     *
     * @return the hostname.
     */
    public synchronized String getHostname() {
        return implementation.getHost();
    }

    /**
     * Gets an input stream for reading a remote file.
     *
     * @param filename the name of the target file.
     * @param offset   the position offset into the file to start at.
     * @return <code>InputStream</code> for reading from a file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized InputStream getInputStream(String filename, long offset)
            throws FtpException {
        return implementation.getInputStream(filename, offset);
    }

    /**
     * Set the linger time of the socket.
     *
     * @param lingerTime socket linger time
     */
    public synchronized void setLinger(int lingerTime) {
        implementation.setLinger(lingerTime);
    }

    /**
     * Gets the linger time of the socket.
     *
     * @return the linger time of the socket.
     */
    public synchronized int getLinger() {
        return implementation.getLinger();
    }

    /**
     * Sets the local directory for storage and retrieval of files.
     *
     * @param directory the new local directory
     * @throws IllegalArgumentException if the directory does not exist or is
     *                                  not a directory.
     */
    public synchronized void setLocalDir(File directory) {
        boolean valid = directory.exists();
        if (!FtpEvent.controlFlag) {
            valid = valid && directory.isDirectory();
        }
        if (valid) {
            localDir = directory;
            return;
        }
        throw new IllegalArgumentException(strings[4] + directory.toString());
    }

    /**
     * Gets the local directory used for storage and retrieval of files. If
     * none was set, the current working directory is used.
     *
     * @return the directory used for file storage and retrieval.
     */
    public synchronized File getLocalDir() {
        File directory = localDir;
        if (!FtpEvent.controlFlag) {
            if (directory == null) {
                resolveLocalDir();
            }
            directory = localDir;
        }
        return directory;
    }

    /**
     * Gets the local directory listing
     *
     * @return an enumeration of {@link File}s.
     */
    public synchronized Enumeration getLocalDirListing() {
        return new DirectoryWalker(getLocalDir().toString(), "", false, true, false);
    }

    /**
     * Get a directory listing optimized for machine parsing.
     *
     * @param dirName Path to the directory to list.
     * @return An enumeration of {@link FtpFile} objects.
     * @throws FtpException On errors with the FTP connection.
     */
    public Enumeration getMachineDirListing(String dirName) throws FtpException {
        return implementation.getMachineDirListing(dirName).elements();
    }

    /**
     * Get a directory listing optimized for machine parsing.
     *
     * @param dirName Path to the directory to list.
     * @param args    additional listing argument.
     * @return An enumeration of {@link FtpFile} objects.
     * @throws FtpException On errors with the FTP connection.
     */
    public Enumeration getMachineDirListing(String dirName, String args) throws FtpException {
        return implementation.getMachineDirListing(dirName, args).elements();
    }

    /**
     * Returns a machine-optimized file listing for the named file.
     *
     * @param file Name of the file to get information on.
     * @return The file information.
     * @throws FtpException On errors with the FTP connection.
     */
    public FtpFile getMachineFileListing(String file) throws FtpException {
        return implementation.getMachineFileListing(file);
    }

    /**
     * Get the current transfer mode.
     */
    public synchronized int getMode() {
        return implementation.getTransferMode();
    }

    /**
     * Get a name-only directory listing.
     *
     * @param dirName the directory path.
     * @return Enumeration of the file names.
     */
    public synchronized Enumeration getNameListing(String dirName)
            throws FtpException {
        return implementation.getNameListing(dirName).elements();
    }

    /**
     * Get a name-only listing of the current directory.
     *
     * @return Enumeration of the file names.
     */
    public synchronized Enumeration getNameListing()
            throws FtpException {
        return getNameListing("");
    }

    /**
     * Gets an output stream for writing a remote file.
     *
     * @param filename   the filename to use.
     * @param offset     the offset in the file to start writing at.
     * @param appendMode if <code>true</code> appends to an existing file.
     * @return the output stream for writing.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized OutputStream getOutputStream(String filename,
                                                     long offset, boolean appendMode)
            throws FtpException {
        return implementation.getOutputStream(filename, appendMode, offset);
    }

    /**
     * Specifies whether data transfers should be compressed.
     *
     * @param compress <code>true</code> if data connections should be compressed.
     */
    public synchronized void setCompression(boolean compress) {
        implementation.setCompression(compress);
    }

    /**
     * Returns whether compression has been enabled.
     *
     * @return <code>true</code> if data connections are compressed.
     */
    public synchronized boolean getCompression() {
        return implementation.getCompression();
    }

    /**
     * Sets the NAT address.
     *
     * @param hostAddress The NAT address.
     * @throws FtpException thrown if an error occurs.
     */
    public void setNATAddress(String hostAddress)
            throws FtpException {
        implementation.setNATAddress(hostAddress);
    }

    /**
     * Gets the NAT address.
     *
     * @return the NAT address.
     * @see #setNATAddress
     */
    public String getNATAddress() {
        return implementation.getNATAddress();
    }

    /**
     * Specifies whether passive mode should be used.
     *
     * @param passive <code>true</code> if passive mode should be used
     */
    public synchronized void setPassive(boolean passive) {
        implementation.setPassive(passive);
    }

    /**
     * Returns whether passive mode is used.
     *
     * @return <code>true</code> if passive mode is used.
     */
    public synchronized boolean getPassive() {
        return implementation.isPassive();
    }

    /**
     * Set the FTP password.
     *
     * @param password the password.
     */
    public synchronized void setPassword(String password) {
        implementation.setPassword(password);
    }

    /**
     * Get the FTP password.
     *
     * @return the password.
     */
    public synchronized String getPassword() {
        return implementation.getPassword();
    }

    /**
     * Set the server port to use.
     *
     * @param port server port
     */
    public synchronized void setPort(int port) {
        implementation.setPort(port);
    }

    /**
     * Get the server port to use.
     *
     * @return the server port.
     */
    public synchronized int getPort() {
        return implementation.getPort();
    }

    /**
     * Sets the address to be sent with the PORT command.
     *
     * @param hostAddress The IP address to use in a PORT command.
     */
    public void setPortAddress(String hostAddress) {
        implementation.setPortAddress(hostAddress);
    }

    /**
     * Gets the address sent with the PORT command.
     *
     * @return the port address.
     * @see #setPortAddress
     */
    public String getPortAddress() {
        return implementation.getPortAddress();
    }

    /**
     * Return the last response code.
     *
     * @return the response code.
     */
    public synchronized int getResponseCode() {
        return implementation.getResponseCode();
    }

    /**
     * Get the system type of the connected server.
     *
     * @return the system type of the server.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String getSystemType()
            throws FtpException {
        return implementation.getSystemType();
    }

    /**
     * Sets the size of the socket send buffer.
     *
     * @param size the size of the buffer, measured in bytes.
     */
    public synchronized void setSendBufferSize(int size) {
        implementation.setSendBufferSize(size);
    }

    /**
     * Sets the receiving socket buffer size.
     *
     * @param size the size of the buffer.
     */
    public synchronized void setReceiveBufferSize(int size) {
        implementation.setReceiveBufferSize(size);
    }

    /**
     * Sets the socket timeout.
     *
     * @param timeout the socket timeout.
     */
    public synchronized void setTimeout(int timeout) {
        implementation.setTimeout(timeout);
    }

    /**
     * Gets current socket timeout.
     *
     * @return returns current socket timeout.
     */
    public synchronized int getTimeout() {
        return implementation.getTimeout();
    }

    /**
     * Enables or disables keep alive messages.
     *
     * @param keepAliveEnabled if <code>true</code>, keep alive messages
     *                         are sent.
     */
    public synchronized void setKeepAlive(boolean keepAliveEnabled) {
        implementation.setKeepAlive(keepAliveEnabled);
    }

    /**
     * Gets whether keep alive messages are sent.
     *
     * @param defaultValue value passed to the implementation
     * @return whether keep alive messages are sent
     */
    public synchronized boolean getKeepAlive(boolean defaultValue) {
        return implementation.getKeepAlive(defaultValue);
    }

    /**
     * Set the FTP username.
     *
     * @param username the username.
     */
    public synchronized void setUsername(String username) {
        implementation.setUser(username);
    }

    /**
     * Specify whether or not the EPSV command should be used.
     *
     * @param useEPSV true specifies EPSV mode
     */
    public synchronized void setUseEPSV(boolean useEPSV) {
        implementation.setUseEPSV(useEPSV);
    }

    /**
     * Returns whether the EPRT command is used.
     *
     * @return <code>true</code> if EPRT commands are used.
     */
    public synchronized boolean getUseEPRT() {
        return implementation.getUseEPRT();
    }

    /**
     * Specify whether or not the EPRT command should be used.
     *
     * @param useEPRT true specifies EPRT mode
     */
    public synchronized void setUseEPRT(boolean useEPRT) {
        implementation.setUseEPRT(useEPRT);
    }

    /**
     * Returns whether the EPSV command is used.
     *
     * @return <code>true</code> if EPSV commands are used.
     */
    public synchronized boolean getUseEPSV() {
        return implementation.getUseEPSV();
    }

    /**
     * Gets the username.
     *
     * @return the username.
     */
    public synchronized String getUsername() {
        return implementation.getUser();
    }

    /**
     * Set the wire encoding.
     *
     * @param encoding the encoding to use.
     */
    public synchronized void setWireEncoding(String encoding) {
        implementation.setWireEncoding(encoding);
    }

    /**
     * Get the wire encoding.
     *
     * @return the encoding in use.
     */
    public synchronized String getWireEncoding() {
        return implementation.getWireEncoding();
    }

    /**
     * Adds an FTP listener to this component.
     *
     * @param listener The <code>FtpListener</code> to add.
     */
    public synchronized void addFtpListener(FtpListener listener) {
        implementation.addListener(listener);
    }

    /**
     * Changes the password of the current user.
     *
     * @param oldPassword the old password.
     * @param newPassword the new password.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void changePassword(String oldPassword,
                                            String newPassword)
            throws FtpException {
        implementation.changePassword(oldPassword, newPassword);
    }

    /**
     * Checks to see if a local file matches a remote file.
     *
     * @param localFile  the local file.
     * @param remoteFile the remote file.
     * @return <code>true</code> if the remote and local files are the same.
     * @throws FtpException if the checksum could not be verified.
     */
    public synchronized boolean checksum(File localFile, String remoteFile)
            throws FtpException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
            return verifyChecksum(fis, remoteFile);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Checks to see if local data matches a remote file.
     *
     * @param data       the local data.
     * @param remoteFile the remote file.
     * @return <code>true</code> if the remote and local data are the same.
     * @throws FtpException if the checksum could not be verified.
     */
    public synchronized boolean checksum(byte[] data, String remoteFile)
            throws FtpException {
        return verifyChecksum(new ByteArrayInputStream(data), remoteFile);
    }

    /**
     * Connects to the remote host.
     *
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void connect()
            throws FtpException {
        implementation.connect();
    }

    /**
     * Connects to the remote FTP server.
     *
     * @param autologin <code>true</code> to log in afterwards.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void connect(boolean autologin) throws FtpException {
        implementation.connect(autologin);
    }

    /**
     * Delete a remote directory.
     *
     * @param dirName   the target directory.
     * @param recursive <code>true</code> to delete the contents as well.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void deleteDir(String dirName, boolean recursive)
            throws FtpException {
        implementation.deleteDir(dirName, recursive);
    }

    /**
     * Delete a remote directory, non-recursively.
     *
     * @param dirName the target directory.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void deleteDir(String dirName)
            throws FtpException {
        deleteDir(dirName, false);
    }

    /**
     * Deletes a remote file from the server.
     *
     * @param filename the name of the file to delete.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void deleteFile(String filename)
            throws FtpException {
        implementation.deleteFile(filename);
    }

    /**
     * Disconnects from the remote host.
     */
    public synchronized void disconnect() {
        implementation.disconnect();
    }

    /**
     * Download a file to an output stream.
     *
     * @param out            the output stream.
     * @param remoteFileName the remote filename.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void download(OutputStream out,
                                      String remoteFileName)
            throws FtpException {
        implementation.setTargetFile(remoteFileName);
        try {
            implementation.download(out, remoteFileName, 0L);
        } finally {
            implementation.setTargetFile(null);
        }
    }

    /**
     * Download a file to a local file in the local directory. If the
     * download fails and the local file is empty, it is deleted.
     *
     * @param localFileName  the local filename to use.
     * @param remoteFileName the remote filename.
     * @return the downloaded file.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized File download(String localFileName,
                                      String remoteFileName)
            throws FtpException {
        File downloadedFile = new File(getLocalDir(), localFileName);
        FtpException downloadFailedException = null;

        ensureParentDir(downloadedFile);
        OutputStream os = openOutputStream(downloadedFile);

        implementation.setTargetPath(downloadedFile.getAbsolutePath());
        try {
            download(os, remoteFileName);
        } catch (FtpException e) {
            downloadFailedException = e;
        } finally {
            implementation.setTargetPath(null);
            closeOutputStream(os);
        }

        if (downloadFailedException != null) {
            // download failed. remove the file if it is empty and
            // rethrow the exception.
            if (!FtpEvent.controlFlag && downloadedFile.length() == 0) {
                downloadedFile.delete();
            }
            throw downloadFailedException;
        }
        return downloadedFile;
    }

    /**
     * Downloads a remote file into a local file of the same name in the
     * local directory.
     *
     * @param filename the name of the file to download.
     * @return the downloaded file.
     * @throws FtpException thrown if an error occurs.
     * @see #setLocalDir
     */
    public synchronized File download(String filename) throws FtpException {
        return download(filename, filename);
    }

    /**
     * Downloads a remote directory to the local directory, recursing into
     * sub directories.
     *
     * @param dirName the remote directory (relative to the current
     *                remote path) to download.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void downloadDir(String dirName)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        String startingDir = getDir();  // store current remote directory
        setDir(dirName);  // set remote directory to dirName
        File startingLocalDir = getLocalDir();  // store current local dir

        try {
            String remoteDirBaseName = getBaseName(dirName);
            if (!remoteDirBaseName.equals(UP_DIR)) {
                File newLocalDir = makeLocalDir(remoteDirBaseName);
                setLocalDir(newLocalDir);
            }
            for (Enumeration e = getDirListing(); e.hasMoreElements(); ) {
                if (eventFlag) {
                    break;
                }
                if (implementation.interrupted()) {
                    break;
                }
                FtpFile remoteFile = (FtpFile) e.nextElement();
                boolean isDirectory = remoteFile.isDirectory();
                if (!eventFlag) {
                    if (!isDirectory) {
                        checkLocalName(getLocalDir(), remoteFile.getFilename());
                        download(remoteFile.getFilename());
                        continue;
                    }
                    isDirectory = isDotEntry(remoteFile);
                }
                if (!isDirectory) {
                    checkLocalName(getLocalDir(), remoteFile.getFilename());
                    downloadDir(remoteFile.getFilename());
                }
            }
        } finally {
            // always change the directories back to the ones before this
            // method was called.
            setDir(startingDir);
            setLocalDir(startingLocalDir);
        }
    }

    /**
     * Downloads a remote directory and contents to the current local
     * directory, retrying on failure.
     *
     * @param dirName          the remote directory to download
     * @param maxRetryAttempts maximum number of retries.
     * @param useChecksum      if <code>true</code>, downloaded files are
     *                         verified by checksum where the server supports it.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void downloadDir(String dirName,
                                         int maxRetryAttempts,
                                         boolean useChecksum) throws FtpException {
        downloadDir(dirName, maxRetryAttempts, 0, useChecksum);
    }

    /**
     * Downloads a remote directory and contents to the current local
     * directory using several threads, retrying on failure.
     *
     * @param dirName          the remote directory to download
     * @param maxRetryAttempts maximum number of retries.
     * @param useChecksum      if <code>true</code>, downloaded files are
     *                         verified by checksum where the server supports it.
     * @param threadCount      the number of download threads.
     * @throws FtpException thrown if an error occurs.
     */
    public void downloadDir(String dirName,
                            int maxRetryAttempts,
                            boolean useChecksum,
                            int threadCount) throws FtpException {
        downloadDir(dirName, maxRetryAttempts, 0, useChecksum, threadCount);
    }

    /**
     * Multi threaded directory download. A thread count of 0 or 1 uses a
     * single-threaded download.
     *
     * @param dirName          remote directory.
     * @param maxRetryAttempts max retries.
     * @param retryInterval    seconds to wait between retries.
     * @param useChecksum      if <code>true</code>, downloaded files are
     *                         verified by checksum where the server supports it.
     * @param threadCount      the number of download threads.
     * @throws FtpException thrown if an error occurs or the thread count
     *                      is negative.
     */
    public synchronized void downloadDir(String dirName,
                                         int maxRetryAttempts,
                                         int retryInterval,
                                         boolean useChecksum,
                                         int threadCount) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        if (!eventFlag && threadCount == 0
                || !eventFlag && threadCount == 1) {
            downloadDir(dirName, maxRetryAttempts, retryInterval, useChecksum);
            return;
        }
        if (threadCount < 0) {
            throw new FtpException(strings[10] + threadCount + strings[9]);
        }

        String startingDir = getDir();  // store current remote directory
        setDir(dirName);  // set remote directory to dirName
        File startingLocalDir = getLocalDir();  // store current local dir

        boolean completed = false;
        String remoteDirBaseName = getBaseName(dirName);
        if (!remoteDirBaseName.equals(UP_DIR)) {
            File newLocalDir = makeLocalDir(remoteDirBaseName);
            setLocalDir(newLocalDir);
        }
        Vector remoteFiles = getRemoteFileList(dirName);
        Vector newRemoteDirs = listRemoteLeafDirs(dirName);
        File localDir = new File(dirName);
        makeLocalDirectories(newRemoteDirs, localDir);

        String currentDir = getDir();

        File newLocalDir = getLocalDir();

        for (int i = 0; i <= maxRetryAttempts; i++) {
            boolean interrupted = implementation.interrupted();
            if (!eventFlag) {
                if (interrupted) {
                    setDir(startingDir);
                    setLocalDir(startingLocalDir);
                    return;
                }
                try {
                    distributeDownloads(currentDir, newLocalDir, useChecksum,
                            remoteFiles, threadCount);
                    completed = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    abortDownloadThreads();
                    if (i >= maxRetryAttempts) {
                        setLocalDir(startingLocalDir);
                        setDir(startingDir);
                        throw new FtpException(ex.getMessage());
                    }
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                }
            } else {
                completed = interrupted;
            }
            if (completed) {
                setDir(startingDir);
                setLocalDir(startingLocalDir);
                if (!eventFlag) {
                    return;
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Distributes files to be downloaded over the number of threads specified,
     * creating an {@link FtpDownloadItem} per thread, starting them and
     * waiting for them to finish.
     *
     * @param relativeDir     remote directory
     * @param targetDir       local directory
     * @param useChecksum     whether downloaded files are verified by checksum
     * @param filesToDownload remote files
     * @param threadCount     the number of download threads
     * @throws IOException  thrown if an I/O error occurs.
     * @throws FtpException thrown if an error occurs.
     */
    private void distributeDownloads(final String relativeDir,
                                     final File targetDir,
                                     final boolean useChecksum,
                                     final Vector filesToDownload,
                                     final int threadCount) throws IOException, FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        downloadItems.clear();
        final int fileCount = filesToDownload.size();
        final int maxThreads = threadCount;
        final Vector listOfVectors = new Vector();
        for (int i = 0; i < maxThreads; i++) {
            listOfVectors.add(new Vector());
        }
        // deal the files round-robin over the per-thread lists
        for (int i = 0, k = 0; i < fileCount; k++) {
            boolean notYetReachedMaxThreads = !eventFlag && k < listOfVectors.size();
            if (!eventFlag) {
                if (!notYetReachedMaxThreads) {
                    k = 0;
                }
            }
            final Vector currentVector = (Vector) listOfVectors.get(k);
            final Object currentObject = filesToDownload.get(i);
            currentVector.add(currentObject);
            listOfVectors.setElementAt(currentVector, k);
            i++;
            if (eventFlag) {
                break;
            }
        }

        for (int i = 0; i < listOfVectors.size(); i++) {
            final Vector currentVector = (Vector) listOfVectors.get(i);
            final int currentSize = currentVector.size();
            if (!eventFlag && currentSize != 0) {
                final Ftp$FtpDownloadItem item = new Ftp$FtpDownloadItem(this, this,
                        currentVector, useChecksum, relativeDir, localDir);
                downloadItems.add(item);
            }
        }
        for (int i = 0; i < downloadItems.size(); i++) {
            final Ftp$FtpDownloadItem item = (Ftp$FtpDownloadItem) downloadItems.get(i);
            item.start();
        }
        // wait for each item to finish, cancelling it if interrupted
        for (int i = 0; i < downloadItems.size(); i++) {
            final Ftp$FtpDownloadItem item = (Ftp$FtpDownloadItem) downloadItems.get(i);
            boolean waitForItem = interrupted();
            if (!eventFlag) {
                if (waitForItem) {
                    item.cancelTransfer();
                }
                waitForItem = item.getConnected();
            }
            if (waitForItem) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                i--;
            } else if (item.getFailure() != null) {
                throw new FtpException(item.getFailure().getMessage(), item.getFailure());
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Cancels the transfers of all download threads.
     */
    public synchronized void abortDownloadThreads() {
        boolean eventFlag = FtpEvent.controlFlag;
        for (int i = 0; i < downloadItems.size(); i++) {
            Ftp$FtpDownloadItem item = (Ftp$FtpDownloadItem) downloadItems.get(i);
            item.cancelTransfer();
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Downloads a remote directory and contents to the current local
     * directory, retrying on failure.
     *
     * @param dirName          the remote directory (relative to the current
     *                         remote path) to download.
     * @param maxRetryAttempts maximum number of retries.
     * @param retryInterval    seconds to wait between retries.
     * @param useChecksum      if <code>true</code>, downloaded files are
     *                         verified by checksum where the server supports it.
     * @throws FtpException thrown if an error occurs.
     * @see #downloadDir(String)
     */
    public synchronized void downloadDir(String dirName,
                                         int maxRetryAttempts,
                                         int retryInterval,
                                         boolean useChecksum) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        String startingDir = getDir();  // store current remote directory
        setDir(dirName);  // set remote directory to dirName
        File startingLocalDir = getLocalDir();  // store current local dir

        boolean completed = false;
        String remoteDirBaseName = getBaseName(dirName);
        if (!remoteDirBaseName.equals(UP_DIR)) {
            File newLocalDir = makeLocalDir(remoteDirBaseName);
            setLocalDir(newLocalDir);
        }
        Vector remoteFiles = getRemoteFileList(dirName);
        Vector newRemoteDirs = listRemoteLeafDirs(dirName);
        File localDir = new File(dirName);
        makeLocalDirectories(newRemoteDirs, localDir);

        String currentDir = getDir();

        File newLocalDir = getLocalDir();

        for (int i = 0; i <= maxRetryAttempts; i++) {
            boolean interrupted = implementation.interrupted();
            if (!eventFlag) {
                if (interrupted) {
                    setDir(startingDir);
                    setLocalDir(startingLocalDir);
                    return;
                }
                try {
                    downloadFiles(currentDir, newLocalDir, useChecksum, remoteFiles);
                    completed = true;
                } catch (Exception ex) {
                    if (i >= maxRetryAttempts) {
                        setLocalDir(startingLocalDir);
                        setDir(startingDir);
                        throw new FtpException(ex.getMessage());
                    }
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                }
            } else {
                completed = interrupted;
            }
            if (completed) {
                setDir(startingDir);
                setLocalDir(startingLocalDir);
                if (!eventFlag) {
                    return;
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Downloads the files in the filesToDownload vector, removing each one
     * once it has been downloaded.
     *
     * @param relativeDir     remote directory
     * @param targetDir       local directory
     * @param useChecksum     whether downloaded files are verified by checksum
     * @param filesToDownload remote files
     * @throws IOException  thrown if an I/O error occurs.
     * @throws FtpException thrown if an error occurs or a checksum does not match.
     */
    private void downloadFiles(String relativeDir,
                               File targetDir,
                               boolean useChecksum,
                               Vector filesToDownload) throws IOException, FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        File baseDir = new File(relativeDir);
        while (filesToDownload.size() > 0) {
            if (!eventFlag) {
                if (implementation.interrupted()) {
                    return;
                }
                setDir(relativeDir);
                setLocalDir(targetDir);
            }
            String path = (String) filesToDownload.elementAt(0);
            File remoteFile = new File(path);
            String remoteDir = FileTreeUtils.getRelativeParentPath(baseDir, remoteFile);
            if (!eventFlag) {
                if (remoteDir != null && !remoteDir.equals("")) {
                    checkLocalName(getLocalDir(), remoteDir);
                    setDir(remoteDir);
                    setLocalDir(makeLocalDir(remoteDir));
                }
                checkLocalName(getLocalDir(), remoteFile.getName());
                download(remoteFile.getName());
            }
            File localFile = new File(getLocalDir() + "" +
                    remoteFile.getName());

            if (!eventFlag) {
                if (localFile.length() > 0 && useChecksum) {
                    if (isFeatureSupported(strings[5])) {
                        String dir = getDir();
                        if (!dir.endsWith("")) {
                            if (!dir.endsWith("")) {
                                dir = dir + "";
                            }
                        }
                        boolean checksumMatches = checksum(localFile, dir +
                                remoteFile.getName());
                        if (!checksumMatches) {
                            throw new FtpException(strings[6]);
                        }
                    }
                }
                filesToDownload.remove(0);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Interrupt the current operation.
     */
    public void interrupt() {
        implementation.interrupt();
    }

    /**
     * Indicates whether the current operation has been interrupted.
     *
     * @return <code>true</code> if interrupted.
     */
    public boolean interrupted() {
        return implementation.interrupted();
    }

    /**
     * Sends an arbitrary FTP command to the remote server.
     *
     * @param commandString the arbitrary command string.
     * @return the response from the server.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String issueCommand(String commandString)
            throws FtpException {
        return implementation.issueCommand(commandString);
    }

    /**
     * Sends an arbitrary FTP command to the remote server and checks the
     * response.
     *
     * @param commandString the arbitrary command string.
     * @return the response from the server.
     * @throws FtpException thrown if an error occurs.
     * @see #issueCommand
     */
    public synchronized String issueCommandCheck(String commandString)
            throws FtpException {
        return implementation.issueCommandCheck(commandString);
    }

    /**
     * Logs into the remote host.
     *
     * @throws FtpException thrown if an error occurs.
     * @see #connect()
     */
    public synchronized void login()
            throws FtpException {
        implementation.login();
    }

    /**
     * Make a directory on the remote host.
     *
     * @param dirName the directory path to create.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void makeDir(String dirName)
            throws FtpException {
        implementation.makeDir(dirName);
    }

    /**
     * Make an entire directory structure on the remote host. The remote
     * directory is restored afterwards.
     *
     * @param dirName the directory path to create
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void makeDirRecursive(String dirName)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        String originalDir = getDir();
        String newDirName = dirName;
        if (!eventFlag) {
            if (dirName.indexOf(originalDir) == 0) {
                newDirName = dirName.substring(originalDir.length());
            }
        } else {
            newDirName = dirName.substring(originalDir.length());
        }
        StringTokenizer tokenizer = new StringTokenizer(newDirName, "");
        for (; tokenizer.hasMoreElements(); ) {
            String currDir = (String) tokenizer.nextElement();
            try {
                setDir(currDir);
                if (eventFlag) {
                    return;
                }
            } catch (FtpException e) {
                try {
                    makeDir(currDir);
                    setDir(currDir);
                } catch (FtpException e2) {
                    throw e2;
                }
            }
            if (eventFlag) {
                break;
            }
        }
        setDir(originalDir);
    }

    /**
     * Make a local directory, relative to the local directory set via
     * {@link #setLocalDir}.
     *
     * @param dirName the directory path to create.
     * @return the directory.
     */
    public synchronized File makeLocalDir(String dirName) {
        File newDir = new File(getLocalDir(), dirName);
        ensureParentDir(newDir);
        if (!FtpEvent.controlFlag) {
            if (!newDir.exists()) {
                newDir.mkdir();
            }
        }
        return newDir;
    }

    /**
     * Delete the files and directories of the current directory that match
     * an expression.
     *
     * @param expression the expression.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void mdelete(String expression)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        FileNameMatcher filter = createFilter(expression);
        Enumeration fileList = getDirListing();

        while (fileList.hasMoreElements()) {
            if (!eventFlag && implementation.interrupted()) {
                return;
            }
            FtpFile file = (FtpFile) fileList.nextElement();
            String filename = file.getFilename();
            boolean match = filter.matches(filename);

            if (!eventFlag && match) {
                boolean isDirectory = file.isDirectory();

                if (isDirectory) {
                    deleteDir(filename);
                    if (eventFlag) {
                        deleteFile(filename);
                    }
                } else {
                    deleteFile(filename);
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Download a list of files.
     *
     * @param fileList a list of files to download.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void mdownload(Enumeration fileList)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        while (fileList.hasMoreElements()) {
            if (!eventFlag && implementation.interrupted()) {
                return;
            }
            String filename = fileList.nextElement().toString();
            if (filename != null) {
                download(filename);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Download the files of the current directory that match an expression.
     * Directories are skipped.
     *
     * @param expression the expression.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void mdownload(String expression)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        FileNameMatcher filter = createFilter(expression);
        Enumeration fileList = getDirListing();

        while (fileList.hasMoreElements()) {
            if (!eventFlag && implementation.interrupted()) {
                return;
            }
            FtpFile file = (FtpFile) fileList.nextElement();
            String filename = file.getFilename();
            boolean shouldDownload = file.isDirectory();
            if (!eventFlag) {
                if (shouldDownload) {
                    continue;
                }
                shouldDownload = filter.matches(filename);
            }

            if (shouldDownload) {
                checkLocalName(getLocalDir(), filename);
                download(filename);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Upload a list of local files to the remote server.
     *
     * @param fileList a list of files to upload to the server.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void mupload(Enumeration fileList)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        while (fileList.hasMoreElements()) {
            if (!eventFlag && implementation.interrupted()) {
                return;
            }
            String localFileName = (String) fileList.nextElement();
            if (localFileName != null) {
                upload(localFileName);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Upload the files of the local directory that match an expression.
     *
     * @param expression the expression
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void mupload(String expression)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        FileNameMatcher filter = createFilter(expression);
        File[] files = getLocalDir().listFiles();

        for (int i = 0; i < files.length; i++) {
            boolean shouldUpload = implementation.interrupted();
            if (!eventFlag) {
                if (shouldUpload) {
                    return;
                }
                shouldUpload = filter.matches(files[i].getName());
            }
            if (shouldUpload) {
                upload(files[i]);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Issues the NOOP command to the server.
     *
     * @return the response from the server.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String noop() throws FtpException {
        return implementation.noop();
    }

    /**
     * Reads a response from the remote host.
     *
     * @throws FtpException thrown on error.
     */
    public synchronized void readResponse()
            throws FtpException {
        implementation.readResponse();
    }

    /**
     * Removes a listener from this component.
     *
     * @param listener The <code>FtpListener</code> to remove.
     */
    public synchronized void removeFtpListener(FtpListener listener) {
        implementation.removeListener(listener);
    }

    /**
     * Renames a file on the server.
     *
     * @param from the filename to rename.
     * @param to   the new filename.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void renameFile(String from, String to)
            throws FtpException {
        implementation.renameFile(from, to);
    }

    /**
     * Resets the implementation.
     */
    public void reset() {
        implementation.reset();
    }

    /**
     * Resumes a download from the given offset into a local file of the
     * same name.
     *
     * @param filename the name of the remote file.
     * @param offset   the number of bytes into the file to start the download.
     * @return the local file.
     * @throws FtpException thrown if an error occurs.
     * @see #resumeDownload(String, String, long)
     */
    public synchronized File resumeDownload(String filename, long offset)
            throws FtpException {
        return resumeDownload(filename, filename, offset);
    }

    /**
     * Resumes a download from the given offset. The remote data is first
     * downloaded into a temporary file and then written into the local file
     * starting at the offset. An offset of 0 performs a normal download.
     *
     * @param localFilename  the name of the local file in the local directory.
     * @param remoteFilename the name of the remote file.
     * @param offset         the number of bytes into the file to start the download.
     * @return the local file.
     * @throws FtpException thrown if an error occurs.
     * @see #resumeUpload
     */
    public synchronized File resumeDownload(String localFilename,
                                            String remoteFilename,
                                            long offset)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        if (offset == 0) {  // we're just starting the download from scratch
            return download(localFilename, remoteFilename);
        }
        File localFile = new File(getLocalDir(), localFilename);
        File tempFile = new File(System.currentTimeMillis() + strings[1]);
        FileOutputStream tempStream = null;
        RandomAccessFile randFile = null;
        BufferedInputStream tempInput = null;

        try {
            tempStream = new FileOutputStream(tempFile);
            implementation.setTargetPath(localFile.getAbsolutePath());
            implementation.setTargetFile(remoteFilename);
            implementation.download(tempStream, remoteFilename, offset);
            randFile = new RandomAccessFile(localFile, strings[0]);
            randFile.seek(offset);
            tempInput = new BufferedInputStream(new FileInputStream(tempFile));
            byte[] b = new byte[8096];
            int bytesRead = -1;
            while ((bytesRead = tempInput.read(b)) != -1) {
                randFile.write(b, 0, bytesRead);
                if (eventFlag) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            implementation.setTargetPath(null);
            implementation.setTargetFile(null);
            closeOutputStream(tempStream);
            closeInputStream(tempInput);
            closeRandomAccessFile(randFile);
            tempFile.delete();
        }
        return localFile;
    }

    /**
     * Resumes an upload of a local file to a remote file of the same name
     * from the given offset.
     *
     * @param file   the local file.
     * @param offset the offset into the file.
     * @throws FtpException if an error occurs.
     */
    public synchronized void resumeUpload(File file, long offset) throws FtpException {
        resumeUpload(file, file.getName(), offset);
    }

    /**
     * Resumes an upload of a local file from the given offset.
     *
     * @param file   the local file.
     * @param target the name of the remote file.
     * @param offset the offset into the file.
     * @throws FtpException if an error occurs.
     */
    public synchronized void resumeUpload(File file,
                                          String target,
                                          long offset)
            throws FtpException {
        InputStream fileInput = openInputStream(file);
        implementation.setTargetPath(file.getAbsolutePath());
        implementation.setTargetFile(target);
        try {
            implementation.upload(fileInput, target, false, offset, file.length(), false);
        } finally {
            implementation.setTargetPath(null);
            implementation.setTargetFile(null);
            closeInputStream(fileInput);
        }
    }

    /**
     * Resumes an upload of a file in the local directory to a remote file
     * of the same name from the given offset.
     *
     * @param filename the local file name
     * @param offset   the offset into the file
     * @throws FtpException if an error occurs.
     */
    public synchronized void resumeUpload(String filename,
                                          long offset)
            throws FtpException {
        resumeUpload(filename, filename, offset);
    }

    /**
     * Resumes an upload of a file in the local directory from the given offset.
     *
     * @param sourceName the local file name
     * @param targetName the name of the remote file
     * @param offset     the offset into the file
     * @throws FtpException if an error occurs.
     */
    public synchronized void resumeUpload(String sourceName,
                                          String targetName,
                                          long offset)
            throws FtpException {
        resumeUpload(new File(getLocalDir(), sourceName), targetName, offset);
    }

    /**
     * Uploads a local file to the current remote directory. If the file is
     * not a regular file, it is uploaded as a directory.
     *
     * @param file           the <code>File</code> to upload.
     * @param remoteFilename the remote filename.
     * @param append         flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(File file, String remoteFilename, boolean append) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        if (!eventFlag) {
            if (!file.isFile()) {
                uploadDir(file);
                if (!eventFlag) {
                    return;
                }
            }
        }
        InputStream fileInput = openInputStream(file);
        implementation.setTargetPath(file.getAbsolutePath());
        implementation.setTargetFile(remoteFilename);
        try {
            implementation.upload(fileInput, remoteFilename, append, 0L, file.length(), false);
        } finally {
            implementation.setTargetPath(null);
            implementation.setTargetFile(null);
            closeInputStream(fileInput);
        }
    }

    /**
     * Uploads a stream to the specified remote file name.
     *
     * @param in             the input stream.
     * @param remoteFilename the remote file name.
     * @param append         flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(InputStream in, String remoteFilename, boolean append) throws FtpException {
        implementation.setTargetPath(null);
        implementation.setTargetFile(remoteFilename);

        int size = -1;
        try {
            size = in.available();
        } catch (IOException ioe) {
            // size stays unknown
        }

        try {
            implementation.upload(in, remoteFilename, append, 0L, size, false);
        } finally {
            implementation.setTargetPath(null);
            implementation.setTargetFile(null);
        }
    }

    /**
     * Uploads a stream to the specified remote file name.
     *
     * @param in             the input stream
     * @param remoteFilename the remote file name
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(InputStream in, String remoteFilename)
            throws FtpException {
        upload(in, remoteFilename, false);
    }

    /**
     * Uploads a local file to a remote file of the same name.
     *
     * @param file   the <code>File</code> to upload.
     * @param append flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(File file, boolean append) throws FtpException {
        upload(file, file.getName(), append);
    }

    /**
     * Uploads a local file to the current remote directory.
     *
     * @param file           the <code>File</code> to upload.
     * @param remoteFilename the remote filename.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(File file, String remoteFilename) throws FtpException {
        upload(file, remoteFilename, false);
    }

    /**
     * Uploads a local file to a remote file of the same name.
     *
     * @param file the <code>File</code> to upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(File file) throws FtpException {
        upload(file, false);
    }

    /**
     * Uploads a local file under a temporary name built from the file name
     * and the given suffix, then deletes any remote file of the original name
     * and renames the temporary file to it. Errors of the delete and rename
     * are ignored. Without a suffix the file is uploaded directly.
     *
     * @param tempSuffix   the suffix of the temporary name.
     * @param uploadedFile the file to upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(String tempSuffix, File uploadedFile) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        boolean hasSuffix = ByteStrings.isNotEmpty(tempSuffix);
        if (!eventFlag) {
            if (!hasSuffix) {
                upload(uploadedFile, false);
                return;
            }
            hasSuffix = tempSuffix.startsWith("");
        }
        String remoteFilename;
        if (hasSuffix) {
            remoteFilename = uploadedFile.getName() + tempSuffix;
        } else {
            remoteFilename = uploadedFile.getName() + "" + tempSuffix;
        }

        upload(uploadedFile, remoteFilename);
        if (!implementation.interrupted()) {
            String newFilename = uploadedFile.getName();
            try {
                deleteFile(newFilename);
            } catch (FtpException fex) {
            }
            try {
                renameFile(remoteFilename, newFilename);
            } catch (FtpException fex) {
            }
        }
        if (eventFlag) {
            upload(uploadedFile, false);
        }
    }

    /**
     * Uploads a file of the local directory to the current remote directory.
     *
     * @param filename       the local file name.
     * @param remoteFilename the remote filename.
     * @param append         flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(String filename, String remoteFilename, boolean append) throws FtpException {
        upload(new File(getLocalDir(), filename), remoteFilename, append);
    }

    /**
     * Uploads a file of the local directory to the current remote directory.
     *
     * @param filename       the local file name.
     * @param remoteFilename the remote filename.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(String filename, String remoteFilename) throws FtpException {
        upload(filename, remoteFilename, false);
    }

    /**
     * Uploads a file of the local directory to a remote file of the same name.
     *
     * @param filename the local file name.
     * @param append   flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(String filename, boolean append) throws FtpException {
        upload(filename, filename, append);
    }

    /**
     * Uploads a file of the local directory to a remote file of the same name.
     *
     * @param filename the local file name.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(String filename) throws FtpException {
        upload(filename, false);
    }

    /**
     * Uploads an array of raw bytes to a remote file.
     *
     * @param data           the bytes to upload
     * @param remoteFilename the remote file name
     * @param append         flag passed to the implementation's upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(byte[] data, String remoteFilename, boolean append) throws FtpException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        implementation.setTargetFile(remoteFilename);
        try {
            implementation.upload(bis, remoteFilename, append, 0L, data.length, false);
        } finally {
            implementation.setTargetFile(null);
            closeInputStream(bis);
        }
    }

    /**
     * Uploads an array of raw bytes to a remote file.
     *
     * @param data           the bytes to upload
     * @param remoteFilename the remote file name
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void upload(byte[] data, String remoteFilename) throws FtpException {
        upload(data, remoteFilename, false);
    }

    /**
     * Uploads a directory and its contents to the remote host.
     *
     * @param uploadFile the directory to upload.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void uploadDir(File uploadFile)
            throws FtpException {
        uploadDir(uploadFile, null);
    }

    /**
     * Uploads a directory and its contents to the remote host. The remote
     * and local directories are restored afterwards.
     *
     * @param uploadFile the directory to upload.
     * @param tempSuffix suffix of the temporary names files are uploaded
     *                   under, or <code>null</code>.
     * @throws FtpException thrown if an error occurs.
     * @see #upload(String, File)
     */
    public synchronized void uploadDir(File uploadFile, String tempSuffix)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        FtpException exception = null;
        String currentDir = getDir();
        if (!eventFlag) {
            if (!uploadFile.exists()) {
                throw new FtpException(strings[3] +
                        uploadFile.getAbsolutePath() + strings[2]);
            }
            try {
                makeDir(uploadFile.getName());   // create the folder remote
            } catch (FtpException e) {
            }
        }
        setDir(uploadFile.getName());
        File localDirBackup = getLocalDir();
        setLocalDir(uploadFile);

        try {
            for (Enumeration e = getLocalDirListing(); e.hasMoreElements(); ) {
                if (eventFlag) {
                    break;
                }
                if (implementation.interrupted()) {
                    break;
                }
                File f = (File) e.nextElement();
                boolean isFile = f.isFile();
                if (!eventFlag) {
                    if (isFile) {
                        upload(tempSuffix, f);
                        continue;
                    }
                    isFile = isDotFile(f);
                }
                if (!isFile) {
                    uploadDir(f, tempSuffix);
                }
            }
        } catch (FtpException e) {
            exception = e;
        } finally {
            setDir(currentDir);
            setLocalDir(localDirBackup);
        }
        if (!eventFlag) {
            if (exception == null) {
                return;
            }
        }
        throw exception;
    }

    /**
     * Uploads a local directory and its subdirectories, retrying on failure.
     *
     * @param toUpload      the directory to upload.
     * @param retryAttempts the number of retries.
     * @param useChecksum   if <code>true</code>, uploaded files are verified
     *                      by checksum where the server supports it.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized void uploadDir(File toUpload,
                                       int retryAttempts,
                                       boolean useChecksum) throws FtpException {
        uploadDir(toUpload, retryAttempts, 0, useChecksum, null);
    }

    /**
     * Uploads a local directory and its subdirectories, retrying on failure
     * after disconnecting and reconnecting.
     *
     * @param toUpload      the directory to upload.
     * @param retryAttempts the number of retries.
     * @param retryInterval seconds to wait between retries.
     * @param useChecksum   if <code>true</code>, uploaded files are verified
     *                      by checksum where the server supports it.
     * @param tempSuffix    suffix of the temporary names files are uploaded
     *                      under, or <code>null</code>.
     * @throws FtpException thrown if an error occurs.
     * @see #uploadDir(File)
     */
    public synchronized void uploadDir(File toUpload,
                                       int retryAttempts,
                                       int retryInterval,
                                       boolean useChecksum,
                                       String tempSuffix) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        String current = getDir();
        boolean exists = toUpload.exists();
        if (!eventFlag) {
            if (!exists) {
                throw new FtpException(strings[3] + toUpload.getAbsolutePath() +
                        strings[2]);
            }
            exists = false;
        }
        boolean completed = exists;
        try {
            makeDir(toUpload.getName());
        } catch (FtpException fe) {
        }
        setDir(toUpload.getName());
        File localCurrent = getLocalDir();
        setLocalDir(toUpload);
        Vector files = FileTreeUtils.listFiles(toUpload);
        String currentDir = getDir();
        Vector localDirs = FileTreeUtils.listDirectories(toUpload);
        makeRemoteDirectories(localDirs, toUpload);
        for (int i = 0; i <= retryAttempts; i++) {
            boolean interrupted = implementation.interrupted();
            if (!eventFlag) {
                if (interrupted) {
                    setDir(current);
                    setLocalDir(localCurrent);
                    return;
                }
                try {
                    uploadFiles(currentDir, useChecksum, tempSuffix, files, toUpload);
                    completed = true;
                } catch (Exception ex) {
                    if (i >= retryAttempts) {
                        setLocalDir(localCurrent);
                        setDir(current);
                        throw new FtpException(ex.getMessage());
                    }
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                }
            } else {
                completed = interrupted;
            }
            if (completed) {
                setDir(current);
                setLocalDir(localCurrent);
                if (!eventFlag) {
                    return;
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Uploads a local directory and its subdirectories using several
     * threads, retrying on failure.
     *
     * @param toUpload      the directory to upload.
     * @param retryAttempts the number of retries.
     * @param useChecksum   if <code>true</code>, uploaded files are verified
     *                      by checksum where the server supports it.
     * @param tempSuffix    suffix of the temporary names files are uploaded
     *                      under, or <code>null</code>.
     * @param threadCount   the number of upload threads.
     * @throws FtpException thrown if an error occurs.
     * @see #uploadDir(File)
     */
    public synchronized void uploadDir(File toUpload,
                                       int retryAttempts,
                                       boolean useChecksum,
                                       String tempSuffix,
                                       int threadCount) throws FtpException {
        uploadDir(toUpload, retryAttempts, 0, useChecksum, tempSuffix, threadCount);
    }

    /**
     * Uploads a local directory and its subdirectories using several
     * threads, retrying on failure after disconnecting and reconnecting.
     * A thread count of 0 or 1 uses a single-threaded upload.
     *
     * @param toUpload      the directory to upload.
     * @param retryAttempts the number of retries.
     * @param retryInterval seconds to wait between retries.
     * @param useChecksum   if <code>true</code>, uploaded files are verified
     *                      by checksum where the server supports it.
     * @param tempSuffix    suffix of the temporary names files are uploaded
     *                      under, or <code>null</code>.
     * @param threadCount   the number of upload threads.
     * @throws FtpException thrown if an error occurs or the thread count
     *                      is negative.
     * @see #uploadDir(File)
     */
    public synchronized void uploadDir(File toUpload,
                                       int retryAttempts,
                                       int retryInterval,
                                       boolean useChecksum,
                                       String tempSuffix,
                                       int threadCount) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        if (!eventFlag && threadCount == 0
                || !eventFlag && threadCount == 1) {
            uploadDir(toUpload, retryAttempts, retryInterval, useChecksum, tempSuffix);
            return;
        }
        if (threadCount < 0) {
            throw new FtpException(strings[10] + threadCount +
                    strings[9]);
        }
        String current = getDir();
        boolean exists = toUpload.exists();
        if (!eventFlag) {
            if (!exists) {
                throw new FtpException(strings[3] + toUpload.getAbsolutePath() +
                        strings[2]);
            }
            exists = false;
        }
        boolean completed = exists;
        try {
            makeDir(toUpload.getName());
        } catch (FtpException fe) {
        }
        setDir(toUpload.getName());
        File localCurrent = getLocalDir();
        setLocalDir(toUpload);
        Vector files = FileTreeUtils.listFiles(toUpload);
        String currentDir = getDir();
        Vector localDirs = FileTreeUtils.listDirectories(toUpload);
        makeRemoteDirectories(localDirs, toUpload);
        for (int i = 0; i <= retryAttempts; i++) {
            boolean interrupted = implementation.interrupted();
            if (!eventFlag) {
                if (interrupted) {
                    setDir(current);
                    setLocalDir(localCurrent);
                    return;
                }
                try {
                    distributeUploads(currentDir, useChecksum,
                            tempSuffix, files, toUpload, threadCount);
                    completed = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    abortUploadThreads();
                    if (i >= retryAttempts) {
                        setLocalDir(localCurrent);
                        setDir(current);
                        throw new FtpException(ex.getMessage());
                    }
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                    }
                    disconnect();
                    connect();
                }
            } else {
                completed = interrupted;
            }
            if (completed) {
                setDir(current);
                setLocalDir(localCurrent);
                if (!eventFlag) {
                    return;
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Distributes the files to upload over the number of threads specified,
     * creating an {@link FtpUploadItem} per thread, starting them and
     * waiting for them to finish.
     *
     * @param relativeDir   the remote directory.
     * @param useChecksum   whether uploaded files are verified by checksum.
     * @param tempSuffix    suffix of the temporary upload names.
     * @param filesToUpload the files to be uploaded.
     * @param targetDir     the local root directory.
     * @param maxThreads    the number of upload threads.
     * @throws IOException  thrown if an I/O error occurs.
     * @throws FtpException thrown if an error occurs.
     */
    private void distributeUploads(final String relativeDir,
                                   final boolean useChecksum,
                                   final String tempSuffix,
                                   final Vector filesToUpload,
                                   final File targetDir,
                                   final int maxThreads) throws FtpException, IOException {
        boolean eventFlag = FtpEvent.controlFlag;
        uploadItems.clear();
        final int fileCount = filesToUpload.size();
        final Vector listOfVectors = new Vector();
        for (int i = 0; i < maxThreads; i++) {
            listOfVectors.add(new Vector());
        }
        // deal the files round-robin over the per-thread lists
        for (int i = 0, k = 0; i < fileCount; k++) {
            boolean notYetReachedMaxThreads = !eventFlag && k < listOfVectors.size();
            if (!eventFlag) {
                if (!notYetReachedMaxThreads) {
                    k = 0;
                }
            }
            final Vector currentVector = (Vector) listOfVectors.get(k);
            final Object currentObject = filesToUpload.get(i);
            currentVector.add(currentObject);
            listOfVectors.setElementAt(currentVector, k);
            i++;
            if (eventFlag) {
                break;
            }
        }
        for (int i = 0; i < listOfVectors.size(); i++) {
            final Vector currentVector = (Vector) listOfVectors.get(i);
            final int currentSize = currentVector.size();
            if (!eventFlag && currentSize != 0) {
                final Ftp$FtpUploadItem item = new Ftp$FtpUploadItem(this, this,
                        tempSuffix, currentVector, relativeDir, targetDir,
                        useChecksum);
                uploadItems.add(item);
            }
        }
        for (int i = 0; i < uploadItems.size(); i++) {
            final Ftp$FtpUploadItem item = (Ftp$FtpUploadItem) uploadItems.get(i);
            item.start();
        }
        // wait for each item to finish, cancelling it if interrupted
        for (int i = 0; i < uploadItems.size(); i++) {
            final Ftp$FtpUploadItem item = (Ftp$FtpUploadItem) uploadItems.get(i);
            boolean waitForItem = interrupted();
            if (!eventFlag) {
                if (waitForItem) {
                    item.cancelTransfer();
                }
                waitForItem = item.getConnected();
            }
            if (waitForItem) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                i--;
            } else if (item.getFailure() != null) {
                throw new FtpException(item.getFailure().getMessage(), item.getFailure());
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Cancels the transfers of all upload threads.
     */
    public synchronized void abortUploadThreads() {
        boolean eventFlag = FtpEvent.controlFlag;
        for (int i = 0; i < uploadItems.size(); i++) {
            Ftp$FtpUploadItem item = (Ftp$FtpUploadItem) uploadItems.get(i);
            item.cancelTransfer();
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Uploads the files in the filesToUpload vector, creating the remote
     * sub directories as needed and removing each file from the vector once
     * it has been uploaded.
     *
     * @param relativeDir   the remote directory.
     * @param useChecksum   whether uploaded files are verified by checksum.
     * @param tempSuffix    suffix of the temporary upload names.
     * @param filesToUpload the paths of the local files to upload.
     * @param targetDir     the local root directory.
     * @throws IOException  thrown if an I/O error occurs.
     * @throws FtpException thrown if an error occurs or a checksum does not match.
     */
    private void uploadFiles(String relativeDir,
                             boolean useChecksum,
                             String tempSuffix,
                             Vector filesToUpload,
                             File targetDir) throws FtpException, IOException {
        boolean eventFlag = FtpEvent.controlFlag;
        while (filesToUpload.size() > 0) {
            if (!eventFlag) {
                if (implementation.interrupted()) {
                    return;
                }
                setDir(relativeDir);
            }
            String path = (String) filesToUpload.elementAt(0);
            File localFile = new File(path);
            String remoteDir = FileTreeUtils.getRelativeParentPath(targetDir, localFile);
            if (!eventFlag) {
                if (remoteDir != null && !remoteDir.equals("")) {
                    makeRemotePath(remoteDir);
                }
            }
            if (!eventFlag) {
                if (localFile.isFile()) {
                    upload(tempSuffix, localFile);

                    long len = localFile.length();
                    if (len > 0 && useChecksum && isFeatureSupported(strings[5])) {
                        String dir = getDir();
                        if (!dir.endsWith("")) {
                            if (!dir.endsWith("")) {
                                dir = dir + "";
                            }
                        }
                        boolean checksumMatches = checksum(localFile, dir + localFile.getName());
                        if (!checksumMatches) {
                            throw new FtpException(strings[6]);
                        }
                    }
                }
                filesToUpload.remove(path);
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Stores a local file on the server under a unique name, suggesting the
     * local file name.
     *
     * @param file the path of the local file.
     * @return the name returned by the implementation.
     * @throws FtpException thrown if an error occurs.
     * @see #uploadUnique(File, boolean)
     */
    public synchronized String uploadUnique(String file) throws FtpException {
        return uploadUnique(file, true);
    }

    /**
     * Stores a local file on the server under a unique name.
     *
     * @param file          the path of the local file.
     * @param suggestName   if <code>true</code>, the local file name is passed
     *                      to the server.
     * @return the name returned by the implementation.
     * @throws FtpException thrown if an error occurs.
     * @see #uploadUnique(File, boolean)
     */
    public synchronized String uploadUnique(String file,
                                            boolean suggestName) throws FtpException {
        return uploadUnique(new File(file), suggestName);
    }

    /**
     * Stores a local file on the server under a unique name, suggesting the
     * local file name.
     *
     * @param uploadFile the local file.
     * @return the name returned by the implementation.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String uploadUnique(File uploadFile) throws FtpException {
        return uploadUnique(uploadFile, true);
    }

    /**
     * Stores a local file on the server under a unique name.
     *
     * @param uploadFile  the local file.
     * @param suggestName if <code>true</code>, the local file name is passed
     *                    to the server.
     * @return the name returned by the implementation.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String uploadUnique(File uploadFile,
                                            boolean suggestName) throws FtpException {
        InputStream uploadStream = openInputStream(uploadFile);
        String filename = null;
        if (suggestName) {
            filename = uploadFile.getName();
            filename = uploadUnique(uploadStream, filename);
        } else {
            filename = uploadUnique(uploadStream, null);
        }
        return filename;
    }

    /**
     * Stores the data of a stream on the server under a unique name. The
     * stream is closed afterwards.
     *
     * @param in             the data to upload.
     * @param remoteFilename the suggested remote filename, or <code>null</code>.
     * @return the name returned by the implementation.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized String uploadUnique(InputStream in, String remoteFilename)
            throws FtpException {
        implementation.setTargetFile(remoteFilename);
        try {
            return implementation.uploadUnique(in, remoteFilename);
        } finally {
            closeInputStream(in);
            implementation.setTargetFile(null);
        }
    }

    /**
     * Returns whether the remote entry is the current or parent directory
     * entry.
     *
     * @param file the entry to test.
     * @return <code>true</code> for a current or parent directory entry.
     */
    private static boolean isDotEntry(FtpFile file) {
        boolean eventFlag = FtpEvent.controlFlag;
        String name = file.getFilename();
        boolean result = name.equals(CURRENT_DIR);
        if (!eventFlag) {
            if (!result) {
                result = name.equals(UP_DIR);
                if (eventFlag) {
                    return result;
                }
                if (!result) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns whether the local file is the current or parent directory
     * entry.
     *
     * @param f the file to test.
     * @return <code>true</code> for a current or parent directory entry.
     */
    private static boolean isDotFile(File f) {
        boolean eventFlag = FtpEvent.controlFlag;
        String name = f.getName();
        boolean result = name.equals(CURRENT_DIR);
        if (!eventFlag) {
            if (!result) {
                result = name.equals(UP_DIR);
                if (eventFlag) {
                    return result;
                }
                if (!result) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Extracts the last path element of a directory name, after stripping
     * a trailing separator.
     *
     * @param dirName a directory name.
     * @return the base name of the directory.
     */
    private static String getBaseName(String dirName) {
        boolean eventFlag = FtpEvent.controlFlag;
        String thisDirName = dirName.trim();

        if (!eventFlag) {
            if (thisDirName.equals("") || thisDirName.equals("")) {
                return thisDirName;
            }
            // strip a trailing separator
            if (thisDirName.endsWith("")) {
                thisDirName = thisDirName.substring(0, thisDirName.length() - 1);
            } else if (thisDirName.endsWith("")) {
                thisDirName = thisDirName.substring(0, thisDirName.length() - 1);
            }
            if (thisDirName.indexOf("") != -1) {
                return thisDirName.substring(thisDirName.lastIndexOf("") + 1);
            }
            if (thisDirName.indexOf("") != -1) {
                return thisDirName.substring(thisDirName.lastIndexOf("") + 1);
            }
        }
        return thisDirName;
    }

    /**
     * Checks that a name taken from a remote listing resolves to a path
     * inside the given local directory.
     *
     * @param baseDir the local directory.
     * @param name    the name from the remote listing.
     * @throws FtpException if the name resolves outside the directory.
     */
    static void checkLocalName(File baseDir, String name) throws FtpException {
        try {
            String base = baseDir.getCanonicalPath();
            String path = new File(baseDir, name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.startsWith(prefix)) {
                throw new FtpException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Opens the file for reading.
     *
     * @param file the File handle.
     * @throws FtpException thrown if an error occurs.
     */
    private static InputStream openInputStream(File file)
            throws FtpException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Returns <code>true</code> if the remote directory contains nothing but
     * current and parent directory entries. The remote directory is
     * restored afterwards.
     *
     * @param file The remote directory to check.
     * @return <code>true</code> if the directory is empty.
     * @throws FtpException thrown if an error occurs.
     */
    private boolean isEmptyDirectory(FtpFile file) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        boolean result = true;
        String origDir = getDir();
        setDir(file.getFilename());
        Enumeration e = getDirListing();
        while (e.hasMoreElements()) {
            boolean isDotEntry = isDotEntry((FtpFile) e.nextElement());
            if (eventFlag) {
                return isDotEntry;
            }
            if (isDotEntry) {
                continue;
            }
            result = false;
            break;
        }
        setDir(origDir);
        return result;
    }

    /**
     * Creates an output stream used for writing a local file.
     *
     * @param file the output file object.
     * @return the output stream.
     * @throws FtpException thrown if an error occurs.
     */
    private static OutputStream openOutputStream(File file)
            throws FtpException {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Lists the empty remote directories below the current remote directory,
     * recursing into the non-empty ones.
     *
     * @param dirName the path prefix for the listed directories.
     * @return the paths of the empty directories.
     * @throws FtpException thrown if an error occurs.
     */
    private Vector listRemoteLeafDirs(String dirName) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        Vector dirList = new Vector();
        Enumeration e = getDirListing();
        if (!eventFlag) {
            if (!dirName.endsWith("")) {
                if (!dirName.endsWith("")) {
                    dirName = dirName + "";
                }
            }
        }
        while (e.hasMoreElements()) {
            FtpFile curr = (FtpFile) e.nextElement();
            boolean isLeaf = curr.isDirectory();
            if (!eventFlag) {
                if (!isLeaf) {
                    continue;
                }
                if (isDotEntry(curr)) {
                    continue;
                }
                isLeaf = isEmptyDirectory(curr);
            }
            if (isLeaf) {
                dirList.add(dirName + curr.getFilename());
                if (!eventFlag) {
                    continue;
                }
            }
            String prev = getDir();
            setDir(curr.getFilename());
            dirList.addAll(listRemoteLeafDirs(dirName + curr.getFilename()));
            setDir(prev);
        }
        return dirList;
    }

    /**
     * Returns the number of files below a remote directory. Errors are
     * ignored.
     *
     * @param directory remote parent directory
     * @return the number of files in the directory's subtree.
     */
    public synchronized int getRecursiveDirectoryFileCount(String directory) {
        int count = 0;
        try {
            String oldDir = getDir();
            setDir(directory);
            count = getRemoteFileList("").size();
            setDir(oldDir);
        } catch (FtpException e) {
        }
        return count;
    }

    /**
     * Returns the total size of the files below a remote directory. On an
     * error, the size summed so far is returned.
     *
     * @param directory remote parent directory
     * @return total file size of this directory's subtree.
     */
    public synchronized long getRecursiveDirectorySize(String directory) {
        boolean eventFlag = FtpEvent.controlFlag;
        long size = 0;
        try {
            String oldDir = getDir();
            setDir(directory);
            Vector remoteFiles = getRemoteFileList("");
            for (int i = 0; i < remoteFiles.size(); i++) {
                Object nextRemoteFile = remoteFiles.elementAt(i);
                String fileName = nextRemoteFile.toString();
                size += getFilesize(fileName);
                if (eventFlag) {
                    return size;
                }
            }
            setDir(oldDir);
        } catch (FtpException e) {
        }

        return size;
    }

    /**
     * Get a recursive list of the paths of all files below the current
     * remote directory.
     *
     * @param parentRemoteDir not used.
     * @return the paths of the remote files.
     * @throws FtpException thrown if an error occurs.
     */
    public synchronized Vector getRemoteFileList(String parentRemoteDir)
            throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        Enumeration e = getDirListing();
        Vector fileList = new Vector();
        String prefix = getDir();

        if (!eventFlag) {
            if (!prefix.endsWith("")) {
                if (!prefix.endsWith("")) {
                    prefix = prefix + "";
                }
            }
        }
        while (e.hasMoreElements()) {
            FtpFile curr = (FtpFile) e.nextElement();
            boolean isDirectory = curr.isDirectory();
            if (!eventFlag) {
                if (isDirectory) {
                    if (isDotEntry(curr)) {
                        continue;
                    }
                    String prev = getDir();
                    setDir(curr.getFilename());
                    fileList.addAll(getRemoteFileList(prefix));
                    setDir(prev);
                    continue;
                }
                fileList.add(prefix + curr.getFilename());
            }
        }
        return fileList;
    }

    /**
     * A helper method for closing input streams.
     * Any <code>IOException</code> is ignored.
     *
     * @param in the <code>InputStream</code> to close.
     */
    private static void closeInputStream(InputStream in) {
        if (!FtpEvent.controlFlag) {
            if (in == null) {
                return;
            }
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * A helper method for closing output streams.
     * Any <code>IOException</code> is ignored.
     *
     * @param out the <code>OutputStream</code> to close.
     */
    private static void closeOutputStream(OutputStream out) {
        if (!FtpEvent.controlFlag) {
            if (out == null) {
                return;
            }
        }
        try {
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * A helper method for closing <code>RandomAccessFiles</code>.
     * Any exception is ignored.
     *
     * @param raf the <code>RandomAccessFile</code> to close.
     */
    private static void closeRandomAccessFile(RandomAccessFile raf) {
        if (!FtpEvent.controlFlag) {
            if (raf == null) {
                return;
            }
        }
        try {
            raf.close();
        } catch (Exception e) {
        }
    }

    /**
     * Creates on the server, below the current remote directory, the
     * directories matching the given local directories relative to rootDir.
     *
     * @param dirs    the paths of the local directories.
     * @param rootDir the local root directory.
     * @throws FtpException thrown if an error occurs.
     */
    private void makeRemoteDirectories(Vector dirs, File rootDir) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        try {
            Enumeration e = dirs.elements();
            String currentDir = getDir();
            if (!eventFlag) {
                if (!currentDir.endsWith("")) {
                    if (!currentDir.endsWith("")) {
                        currentDir = currentDir + "";
                    }
                }
            }
            while (e.hasMoreElements()) {
                String path = (String) e.nextElement();
                makeRemotePath(FileTreeUtils.getRelativePath(rootDir, new File(path), false));
                setDir(currentDir);
                if (eventFlag) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage());
        }
    }

    /**
     * Creates below the local directory the directories matching the given
     * remote directories relative to rootDir.
     *
     * @param dirs    the paths of the remote directories.
     * @param rootDir the remote root directory.
     * @throws FtpException thrown if an error occurs.
     */
    private void makeLocalDirectories(Vector dirs, File rootDir) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        Enumeration e = dirs.elements();
        while (e.hasMoreElements()) {
            String path = (String) e.nextElement();
            File testDir = new File(path);
            String newLocalDir;
            try {
                newLocalDir = FileTreeUtils.getRelativePath(rootDir, testDir, false);
            } catch (IOException ex) {
                throw new FtpException(ex.getMessage());
            }
            if (eventFlag || newLocalDir != null) {
                if (!newLocalDir.equals("")) {
                    makeLocalDir(newLocalDir);
                }
            }
            if (eventFlag) {
                break;
            }
        }
    }

    /**
     * Returns the implementation of an Ftp object, for the transfer threads.
     */
    static FtpImplementation getImplementation(Ftp ftp) {
        return ftp.implementation;
    }

    /**
     * Creates each element of the path on the server of an Ftp object and
     * changes into it, for the transfer threads.
     */
    static void makeRemoteDirectory(Ftp ftp, String path) throws FtpException {
        ftp.makeRemotePath(path);
    }

    /**
     * Creates each element of the path on the server, ignoring errors of
     * directories that already exist, and changes into it.
     *
     * @param path the directory path.
     * @throws FtpException thrown if changing the directory fails.
     */
    private void makeRemotePath(String path) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        File dir = new File(path);
        String name = dir.getParent();
        if (!eventFlag) {
            if (name != null) {
                makeRemotePath(dir.getParent());
            }
            name = dir.getName();
        }
        try {
            if (name != null && !name.equals("")) {
                makeDir(name);
            }
        } catch (FtpException fex) {
        }
        setDir(name);
    }

    /**
     * Computes the checksum of data read from the supplied input stream.
     *
     * @param in The input stream to read the data from.
     * @return the computed checksum
     * @throws FtpException if there was an error reading from the stream.
     */
    private String computeChecksum(InputStream in) throws FtpException {
        try {
            long checksum = new CRCComputer().compute(in, in.available());
            return Long.toHexString(checksum);
        } catch (Exception ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Computes the local checksum of the given file.
     *
     * @param file The file to compute the checksum for.
     * @return the computed checksum
     * @throws FtpException if there was an error reading from the file.
     */
    public String getLocalChecksum(File file) throws FtpException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return computeChecksum(fis);
        } catch (IOException ioe) {
            throw new FtpException(ioe.getMessage(), ioe);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Requests the checksum of a remote file from the server.
     *
     * @param remotePath The path to the file on the remote server.
     * @return the checksum returned by the server.
     * @throws FtpException if there was an error computing the remote
     *                      checksum, or if the server does not support it.
     */
    public String getRemoteFileChecksum(String remotePath) throws FtpException {
        boolean eventFlag = FtpEvent.controlFlag;
        if (isFeatureSupported(strings[5])) {
            String command = strings[7] + remotePath;
            String response = "";
            try {
                response = issueCommandCheck(command);
            } catch (FtpException fex) {
                // if the path contains a space, retry with the path enclosed;
                // otherwise rethrow.
                int next = command.indexOf(" ");
                String filename =
                        command.substring(next + 1,
                                command.length());
                if (!eventFlag) {
                    if (filename.indexOf(" ") == -1)
                        throw fex;
                    filename =
                            command.substring(0, next + 1) +
                                    "" +
                                    command.substring(next + 1, command.length()) +
                                    "";
                    response = issueCommandCheck(filename);
                }
                if (eventFlag) {
                    throw fex;
                }
            }
            StringTokenizer st = new StringTokenizer(response);
            st.nextToken();
            return st.nextToken();
        }
        throw new FtpException(strings[8]);
    }

    /**
     * Compares the checksum of the data in the stream with the checksum of
     * the remote file.
     *
     * @param in         The input stream to use when computing the checksum.
     * @param remotePath The path of the file on the server
     * @return true if the checksums match; false otherwise.
     * @throws FtpException if there was an error computing the checksum.
     */
    private boolean verifyChecksum(InputStream in, String remotePath) throws FtpException {
        try {
            String localChecksum = computeChecksum(in);
            String remoteChecksum = getRemoteFileChecksum(remotePath);
            return localChecksum.equalsIgnoreCase(remoteChecksum);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Ensures that the parent directory of the specified file exists,
     * creating any necessary parent directories in the process.
     *
     * @param f the file which will be created at some point in the future.
     */
    private void ensureParentDir(File f) {
        String parentName = f.getParent();
        File parent = new File(parentName);

        boolean parentExists = parent.exists();
        if (!FtpEvent.controlFlag) {
            if (!parentExists) {
                ensureParentDir(parent);
                parent.mkdir();
            }
        }
    }

    /**
     * Sets the local directory to the current working directory.
     */
    private void resolveLocalDir() {
        synchronized (this) {
            File testDir = new File("");
            String dirStr = "";
            try {
                dirStr = testDir.getCanonicalPath().replace('\\', '/');
            } catch (IOException e) {
            }
            localDir = new File(dirStr);
        }
    }

    /**
     * Creates a file name filter for the expression, or one that matches all
     * names if the expression is empty.
     */
    private FileNameMatcher createFilter(String expression) throws FtpException {
        FileNameMatcher filter = null;
        try {
            if (ByteStrings.isNotEmpty(expression)) {
                filter = filterFactory.create(expression);
            } else {
                filter = new MatchAllMatcher();
            }
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
        return filter;
    }
}
