package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.CRCComputer;
import com.elrorio.inet.ftp.FtpEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.FileTreeUtils;
import com.elrorio.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;

/**
 * <p>An FTP client secured with TLS (FTPS). The connection type chooses how the control
 * connection is secured: not at all, by AUTH TLS or AUTH SSL after connecting (explicit), or
 * from the first byte (implicit). Data connections use TLS once the protection level is
 * 'P', which the secured connection types request after the login.</p>
 * <pre>
 * Ftps ftps = new Ftps("ftp.example.com", "user", "secret");
 * ftps.setConnectionType(Ftps.IMPLICIT_SSL);
 * ftps.connect();
 * ftps.upload(null, new File("report.pdf"));
 * ftps.disconnect();
 * </pre>
 */
public class Ftps {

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
     * Connection type: plain FTP, no TLS.
     */
    public static final int PLAIN = 0;
    /**
     * Connection type: explicit FTPS, AUTH TLS after connecting (the default).
     */
    public static final int AUTH_TLS = 1;
    /**
     * Connection type: explicit FTPS, AUTH SSL after connecting.
     */
    public static final int AUTH_SSL = 2;
    /**
     * Connection type: implicit FTPS, TLS from the first byte (port 990 by default).
     */
    public static final int IMPLICIT_SSL = 3;

    /**
     * Listings are always decoded as UTF-8, whatever disk or wire encoding is set.
     */
    private static final String ENCODING = "UTF-8";

    private String hostname;
    private String username;
    private String password;
    private int port = 0;
    private int connectionType = AUTH_TLS;
    private boolean passive = true;
    private int timeout = 30000;
    private int blockSize = 8192;
    private boolean compression = false;
    private boolean compressed = false;
    private int dataPortStart = 0;
    private int dataPortEnd = 0;
    private boolean errorOnSizeCommand = false;
    private FtpFileParser fileParser = null;
    private File localDir = null;
    private int linger = -1;
    private String portAddress = null;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyHostname = null;
    private int proxyPort = 1080;
    private String proxyType = null;
    private Vector listeners = new Vector();
    private int mode = BINARY;
    /**
     * Volatile and left out of the lock, so interrupt() can be called from another thread while a
     * synchronized transfer holds the monitor.
     */
    private volatile boolean interrupted = false;
    private String encodingDisk = null;
    private String encodingWire = null;
    private FtpsCertificateVerifier verifier = null;
    private boolean shutdownCCC = false;

    private FtpsClient client = null;
    private char wireType = 'A';
    private String currentPath = null;
    /**
     * Volatile because item threads write it while runItems waits. A later failure overwrites an
     * earlier one, so only the last one is thrown.
     */
    private volatile FtpException itemFailure = null;
    /**
     * Indexed by mode: AUTO, ASCII and BINARY must stay 0, 1 and 2 in this order.
     */
    private final Ftps$TransferMode[] modes;

    /**
     * Create an Ftps object with an username, password, and hostname.
     */
    public Ftps(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        modes = new Ftps$TransferMode[]{new Ftps$AutoMode(this), new Ftps$TextMode(this), new Ftps$BinaryMode(this)};
    }

    // accessors for the transfer modes and the threaded items

    static int blockSizeOf(Ftps ftps) {
        return ftps.blockSize;
    }

    static String currentPathOf(Ftps ftps) {
        return ftps.currentPath;
    }

    static boolean transferCancelled(Ftps ftps) {
        return ftps.interrupted;
    }

    /**
     * Records the failure of a threaded item; downloadDir and uploadDir throw it once the threads end.
     */
    static void itemFailed(Ftps ftps, Exception e) {
        // Other exceptions are wrapped so that runItems can throw a single FtpException type.
        ftps.itemFailure = e instanceof FtpException ? (FtpException) e : new FtpException(e.getMessage(), e);
    }

    /**
     * Converts one byte from one character encoding to another; the byte is kept when an encoding
     * is not set or the byte has no single byte form.
     */
    static int convertByte(int b, String fromEnc, String toEnc) {
        // Returning b unchanged also covers the case where no conversion is configured.
        if (fromEnc == null || toEnc == null || fromEnc.equals(toEnc)) {
            return b;
        }
        try {
            // With ISO-8859-1 to UTF-8, 0x41 gives the single byte 0x41. 0xE9 gives two bytes, so
            // 0xE9 is kept. The mask keeps the result in 0..255.
            byte[] converted = new String(new byte[]{(byte) b}, fromEnc).getBytes(toEnc);
            return converted.length == 1 ? converted[0] & 0xff : b;
        } catch (UnsupportedEncodingException e) {
            return b;
        }
    }

    /**
     * Makes (where missing) and enters each directory of a relative path, from the current remote
     * directory.
     */
    static void enterRelativeDir(Ftps ftps, String path) throws FtpException {
        // Parents are entered first. For "a/b/c" the order is MKD a, CWD a, MKD b, CWD b, MKD c,
        // CWD c, which leaves the remote directory at "c".
        File dir = new File(path);
        if (dir.getParent() != null) {
            enterRelativeDir(ftps, dir.getParent());
        }
        try {
            // A failed MKD is ignored, but a failed CWD below still throws.
            ftps.makeDir(dir.getName());
        } catch (FtpException e) {
            // it exists already
        }
        ftps.setDir(dir.getName());
    }

    void fireEvent(FtpEvent event) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            event.accept((FtpListener) e.nextElement());
        }
    }

    boolean hasListeners() {
        return !listeners.isEmpty();
    }

    // settings

    /**
     * Get the hostname of the server.
     */
    public synchronized String getHostname() {
        return hostname;
    }

    /**
     * Get the user name.
     */
    public synchronized String getUsername() {
        return username;
    }

    /**
     * Get the password.
     */
    public synchronized String getPassword() {
        return password;
    }

    /**
     * Set the connection type: {@link #PLAIN}, {@link #AUTH_TLS}, {@link #AUTH_SSL} or
     * {@link #IMPLICIT_SSL}. It applies to the next {@link #connect()}.
     */
    public synchronized void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Get the connection type.
     */
    public synchronized int getConnectionType() {
        return connectionType;
    }

    /**
     * Set passive (<code>true</code>, the default) or active data connections.
     */
    public synchronized void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * Returns <code>true</code> for passive data connections.
     */
    public synchronized boolean getPassive() {
        return passive;
    }

    /**
     * Set the port of the server; 0 (the default) means 990 for implicit FTPS and 21 otherwise.
     */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    /**
     * Get the port of the server.
     */
    public synchronized int getPort() {
        return port;
    }

    /**
     * Set block size. This determines how often listeners are notified.
     *
     * @param size the block size in bytes.
     */
    public synchronized void setBlockTransferSize(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Block size must be positive: " + size);
        }
        this.blockSize = size;
    }

    /**
     * Get the size of a transferred block.
     */
    public synchronized int getBlockTransferSize() {
        return blockSize;
    }

    /**
     * Specifies whether data transfers are compressed (MODE Z). It applies to the next
     * {@link #connect()}.
     */
    public synchronized void setCompression(boolean compress) {
        this.compression = compress;
    }

    /**
     * Returns <code>true</code> if data transfers are compressed.
     */
    public synchronized boolean getCompression() {
        return compression;
    }

    /**
     * Sets the local port range of active data connections; 0 means any free port.
     */
    public synchronized void setDataPortRange(int start, int end) {
        this.dataPortStart = start;
        this.dataPortEnd = end;
    }

    /**
     * Gets the first local port of active data connections.
     */
    public synchronized int getDataPortStart() {
        return dataPortStart;
    }

    /**
     * Gets the last local port of active data connections.
     */
    public synchronized int getDataPortEnd() {
        return dataPortEnd;
    }

    /**
     * Specifies whether a failed SIZE command before a download fails the download; otherwise the
     * size counts as unknown.
     */
    public synchronized void setErrorOnSizeCommand(boolean errorOnSizeCommand) {
        this.errorOnSizeCommand = errorOnSizeCommand;
    }

    /**
     * Returns whether a failed SIZE command fails a download.
     */
    public synchronized boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    /**
     * Sets the parser of directory listings; without one, a {@link UnixParser} is used.
     */
    public synchronized void setFtpFileParser(FtpFileParser fileParser) {
        this.fileParser = fileParser;
    }

    /**
     * Get the <code>FtpFileParser</code>.
     */
    public synchronized FtpFileParser getFtpFileParser() {
        return fileParser;
    }

    /**
     * Sets the local directory for storage and retrieval of files.
     */
    public synchronized void setLocalDir(File directory) {
        this.localDir = directory;
    }

    /**
     * Gets the local directory used for storage and retrieval of files. If none was set, the
     * current working directory is used.
     */
    public synchronized File getLocalDir() {
        // Resolved against the working directory on every call while no directory is set.
        return localDir != null ? localDir : new File("").getAbsoluteFile();
    }

    /**
     * Set the linger time of the sockets in seconds; -1 (the default) turns lingering off.
     */
    public synchronized void setLinger(int lingerTime) {
        this.linger = lingerTime;
    }

    /**
     * Gets the linger time of the sockets.
     */
    public synchronized int getLinger() {
        return linger;
    }

    /**
     * Sets the address sent in PORT or EPRT for active data connections; without one, the local
     * address of the control connection is sent.
     */
    public synchronized void setPortAddress(String hostAddress) {
        this.portAddress = hostAddress;
    }

    /**
     * Gets the address sent for active data connections.
     */
    public synchronized String getPortAddress() {
        return portAddress;
    }

    /**
     * Configures user/password authentication for connecting through a proxy server.
     */
    public synchronized void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    public synchronized String getProxyUsername() {
        return proxyUsername;
    }

    public synchronized String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Configure the proxy server to use; connections are direct while no host is set.
     */
    public synchronized void setProxyHost(String server, int port) {
        this.proxyHostname = server;
        this.proxyPort = port;
    }

    public synchronized String getProxyHostname() {
        return proxyHostname;
    }

    public synchronized int getProxyPort() {
        return proxyPort;
    }

    /**
     * Specifies what type of proxy is being used.
     */
    public synchronized void setProxyType(String type) {
        this.proxyType = type;
    }

    public synchronized String getProxyType() {
        return proxyType;
    }

    /**
     * Set the timeout of the connections in milliseconds.
     */
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Get the timeout of the connections in milliseconds.
     */
    public synchronized int getTimeout() {
        return timeout;
    }

    /**
     * Gets the registered {@link FtpListener}s.
     */
    public synchronized Vector getListeners() {
        // This is the field itself, so changes to the returned vector change who receives events.
        return listeners;
    }

    /**
     * Sets the {@link FtpListener}s that receive the progress events.
     */
    public synchronized void setListeners(Vector listeners) {
        this.listeners = listeners;
    }

    /**
     * Sets the verifier asked before the login on a secured connection.
     */
    public synchronized void setFtpsCertificateVerifier(FtpsCertificateVerifier verifier) {
        this.verifier = verifier;
    }

    public synchronized FtpsCertificateVerifier getFtpsCertificateVerifier() {
        return verifier;
    }

    /**
     * Specifies whether the control connection goes back to plain text (CCC) once the data
     * protection level is set.
     */
    public synchronized void setShutdownCCC(boolean shutdownCCC) {
        this.shutdownCCC = shutdownCCC;
    }

    public synchronized boolean getShutdownCCC() {
        return shutdownCCC;
    }

    public String getDiskEncoding() {
        return encodingDisk;
    }

    public String getWireEncoding() {
        return encodingWire;
    }

    /**
     * Get the current transfer mode: {@link #AUTO}, {@link #ASCII} or {@link #BINARY}.
     */
    public synchronized int getMode() {
        return mode;
    }

    /**
     * Sets ASCII transfer mode: line ends are converted.
     */
    public synchronized void setAscii() throws FtpException {
        mode = ASCII;
    }

    /**
     * Sets binary transfer mode.
     */
    public synchronized void setBinary() throws FtpException {
        mode = BINARY;
    }

    /**
     * Turns auto mode on, where the mode is chosen by the file's MIME type, or off (binary).
     */
    public synchronized void setAuto(boolean auto) {
        // Turning auto off only leaves AUTO. An ASCII mode stays ASCII.
        if (auto) {
            mode = AUTO;
        } else if (mode == AUTO) {
            mode = BINARY;
        }
    }

    /**
     * Interrupt the current transfer.
     */
    public void interrupt() {
        interrupted = true;
    }

    /**
     * Indicates whether the current transfer has been interrupted.
     */
    public boolean interrupted() {
        return interrupted;
    }

    // the connection

    /**
     * Connects to the server and logs in, through the strategy of the connection type.
     *
     * @throws FtpException if the connection or the login fails, or a secured connection type
     *                      cannot set the private data protection level.
     */
    public synchronized void connect() throws FtpException {
        // The old connection is closed before the new one is tried, so a failed connect leaves
        // this object disconnected.
        if (client != null) {
            disconnect();
        }
        // Example: with port 0 and IMPLICIT_SSL this is 990, and with AUTH_TLS it is 21. Any
        // positive port is used as given.
        int serverPort = port > 0 ? port : (connectionType == IMPLICIT_SSL ? 990 : 21);
        ConnectionParameters parameters;
        if (proxyHostname == null) {
            parameters = new ConnectionParameters(hostname, serverPort, timeout);
        } else {
            parameters = new ConnectionParameters(hostname, serverPort, timeout, proxyHostname, proxyPort,
                    proxyUsername, proxyPassword, null);
            if (proxyType != null) {
                parameters.setProxyType(proxyType);
            }
        }
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new FtpException(e.getMessage(), e);
        }
        Ftps$ConnectionStrategy strategy = createStrategy();
        FtpsClient newClient = strategy.createClient(this, parameters, sslContext, null, null);
        try {
            strategy.authenticate(newClient, username, password, null);
            if (compression) {
                newClient.command("MODE Z");
            }
        } catch (FtpException e) {
            // The half-opened client is closed so its socket is not left open. The client field is
            // still null here.
            newClient.disconnect();
            throw e;
        }
        // State is set only after a successful login and MODE Z.
        client = newClient;
        // This is fixed at connect, so a later setCompression does not change the stream wrapping
        // until the next connect.
        compressed = compression;
        // FTP starts in ASCII type, so the first ASCII transfer sends no TYPE command.
        wireType = 'A';
        // Clears an interrupt left over from the previous connection.
        interrupted = false;
    }

    private Ftps$ConnectionStrategy createStrategy() {
        switch (connectionType) {
            case PLAIN:
                return new Ftps$DefaultStrategy();
            case AUTH_SSL:
                return new Ftps$AuthSslStrategy();
            case IMPLICIT_SSL:
                return new Ftps$ImplicitSslStrategy();
            // Unknown connection types fall back to AUTH TLS.
            default:
                return new Ftps$AuthTlsStrategy();
        }
    }

    /**
     * Disconnects from the server.
     */
    public synchronized void disconnect() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    /**
     * Returns <code>true</code> while connected.
     */
    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    private FtpsClient client() throws FtpException {
        if (client == null) {
            throw new FtpException("Not connected");
        }
        return client;
    }

    /**
     * Reads one reply of the server, e.g. the final reply of a transfer.
     *
     * @throws FtpException if the reply cannot be read or is negative.
     */
    public synchronized void readResponse() throws FtpException {
        client().readResponse();
    }

    /**
     * Sends an arbitrary FTP command to the server.
     *
     * @param commandString the command.
     * @return the reply of the server.
     * @throws FtpException if the server sends a negative reply.
     */
    public synchronized String issueCommand(String commandString) throws FtpException {
        return client().command(commandString).getText();
    }

    /**
     * Sets the protection level of the data connections (PROT): 'C' clear, 'P' private.
     */
    public synchronized void setProtectionLevel(char level) throws FtpException {
        client().protectionLevel(level);
    }

    /**
     * Returns whether the server lists the feature in its FEAT reply. Not synchronized: the
     * threaded items call it on the source while downloadDir or uploadDir waits for them.
     */
    public boolean isFeatureSupported(String featureName) throws FtpException {
        // Example: "rest" matches the FEAT line "REST STREAM" but not "RESTX".
        String name = featureName.toUpperCase();
        StringTokenizer lines = new StringTokenizer(client().command("FEAT").getText(), "\n");
        while (lines.hasMoreTokens()) {
            String feature = lines.nextToken().trim().toUpperCase();
            if (feature.equals(name) || feature.startsWith(name + " ")) {
                return true;
            }
        }
        return false;
    }

    // directories

    /**
     * Gets the remote directory.
     */
    public synchronized String getDir() throws FtpException {
        String text = client().command("PWD").getText();
        // PWD quotes the path and doubles any quote inside it. Example: 257 "/a""b" is current
        // gives /a"b.
        int start = text.indexOf('"');
        int end = text.lastIndexOf('"');
        if (start < 0 || end <= start) {
            throw new FtpException("Bad reply to PWD: " + text);
        }
        return text.substring(start + 1, end).replaceAll("\"\"", "\"");
    }

    /**
     * Set the remote directory.
     */
    public synchronized void setDir(String dir) throws FtpException {
        client().command("CWD " + dir);
    }

    /**
     * Make a directory on the remote host.
     */
    public synchronized void makeDir(String dirName) throws FtpException {
        client().command("MKD " + dirName);
    }

    /**
     * Make a local directory (with its parents), relative to the local directory.
     *
     * @return the directory.
     */
    public synchronized File makeLocalDir(String dirName) {
        File dir = new File(getLocalDir(), dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Get the listing of the current remote directory, parsed by the file parser.
     *
     * @return Enumeration of {@link FtpFile} objects.
     */
    public synchronized Enumeration getDirListing() throws FtpException {
        FtpFileParser parser = fileParser != null ? fileParser : new UnixParser();
        // Data is opened with the current wire type; LIST does not go through openData.
        Socket data = client().openDataConnection("LIST", 0L);
        try {
            return parser.parse(new BufferedReader(new InputStreamReader(dataInput(data.getInputStream()), ENCODING)));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // The socket is closed first, and then the final reply of LIST is read, so the next
            // command does not read it as its own reply.
            IoUtils.closeQuietly(data);
            client.readResponse();
        }
    }

    // transfers

    private void type(char type) throws FtpException {
        // TYPE is sent only when the wire type changes, since wireType tracks what the server was
        // last told.
        if (wireType != type) {
            client().command("TYPE " + type);
            wireType = type;
        }
    }

    // opens the data connection of a transfer command, with REST when an offset is given
    private Socket openData(String command, long offset) throws FtpException {
        // AUTO and BINARY both go over the wire as image type 'I'; only ASCII uses 'A'.
        type(mode == ASCII ? 'A' : 'I');
        return client().openDataConnection(command, offset);
    }

    // the data streams are compressed when MODE Z was sent at connect
    private InputStream dataInput(InputStream in) {
        return compressed ? new InflaterInputStream(in) : in;
    }

    private OutputStream dataOutput(OutputStream out) {
        // The deflater must be closed to write its end of stream, which is why transfer() closes
        // dataOut.
        return compressed ? new DeflaterOutputStream(out) : out;
    }

    // copies one file through the transfer mode, closes the data connection and reads the final reply
    private void transfer(Socket data, InputStream in, OutputStream out, String name, int direction,
                          long size) throws FtpException {
        boolean done = false;
        try {
            if (direction == FtpProgressEvent.DOWNLOAD) {
                // A downloaded stream ends when the server closes the data connection.
                modes[mode].transmit(dataInput(data.getInputStream()), out, name, direction, size, 0L);
            } else {
                OutputStream dataOut = dataOutput(data.getOutputStream());
                modes[mode].transmit(in, dataOut, name, direction, size, 0L);
                // Closing ends the upload: it finishes a compressed stream and tells the server
                // the file is complete, and only then does the server send its final reply.
                dataOut.close();
            }
            done = true;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            IoUtils.closeQuietly(data);
            currentPath = null;
            // On failure the server still sends a final reply. It is read and dropped so that it
            // is not taken as the reply of the next command. Any FtpException from that read is
            // swallowed so the original error surfaces.
            if (!done) {
                try {
                    client.readResponse();
                } catch (FtpException e) {
                    // the transfer failed already
                }
            }
        }
        // Reached only on success, where a negative final reply throws.
        client.readResponse();
    }

    /**
     * Downloads a remote file into a local file of the same name in the local directory. If the
     * download fails and the local file is empty, it is deleted.
     *
     * @return the downloaded file.
     */
    public synchronized File download(String filename) throws FtpException {
        // A relative filename with directories resolves under the local directory, but the parent
        // directories are not created.
        File file = new File(getLocalDir(), filename);
        // The size is read before the local file is opened, so a SIZE failure with
        // errorOnSizeCommand leaves any existing local file untouched.
        long size = remoteSize(filename);
        OutputStream out;
        try {
            // This truncates an existing local file before any data arrives.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        interrupted = false;
        try {
            currentPath = file.getAbsolutePath();
            transfer(openData("RETR " + filename, 0L), null, out, filename, FtpProgressEvent.DOWNLOAD, size);
        } catch (FtpException e) {
            IoUtils.closeQuietly(out);
            // Only an empty file is deleted. A partial download is kept.
            if (file.length() == 0) {
                file.delete();
            }
            throw e;
        } finally {
            currentPath = null;
            IoUtils.closeQuietly(out);
        }
        return file;
    }

    private long remoteSize(String filename) throws FtpException {
        try {
            // Example: the reply "213 12345" gives 12345.
            return Long.parseLong(client().command("SIZE " + filename).getText().substring(4).trim());
        } catch (FtpException e) {
            // Without the flag, a negative SIZE reply also counts as an unknown size.
            if (errorOnSizeCommand) {
                throw e;
            }
        } catch (RuntimeException e) {
            // no size in the reply
        }
        return -1L;
    }

    /**
     * Uploads a local file to the current remote directory. With a suffix, the file is uploaded
     * under its name plus the suffix, then a remote file of its name is deleted and the upload is
     * renamed to it.
     *
     * @param tempSuffix   the suffix of the temporary name, or <code>null</code>.
     * @param uploadedFile the file to upload.
     */
    public synchronized void upload(String tempSuffix, File uploadedFile) throws FtpException {
        String name = uploadedFile.getName();
        if (tempSuffix == null || tempSuffix.length() == 0) {
            upload(uploadedFile, name);
            return;
        }
        upload(uploadedFile, name + tempSuffix);
        // After an interrupt the upload stays under its temporary name and no rename is done.
        if (!interrupted) {
            try {
                // A failed DELE is ignored, but a failed RNFR or RNTO throws with the upload still
                // under its temporary name.
                client().command("DELE " + name);
            } catch (FtpException e) {
                // there was none
            }
            client().command("RNFR " + name + tempSuffix);
            client().command("RNTO " + name);
        }
    }

    private void upload(File file, String remoteName) throws FtpException {
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        // Each upload or download clears the flag first, so an earlier interrupt() does not cancel
        // the next transfer.
        interrupted = false;
        try {
            currentPath = file.getAbsolutePath();
            // The local file's current length is passed as the total size for progress.
            transfer(openData("STOR " + remoteName, 0L), in, null, file.getName(), FtpProgressEvent.UPLOAD,
                    file.length());
        } finally {
            currentPath = null;
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Gets an input stream for reading a remote file. Closing it ends the transfer; a failure that
     * the server reports then is thrown as an IOException.
     *
     * @param filename the name of the file.
     * @param offset   the position in the file to start at.
     */
    public synchronized InputStream getInputStream(String filename, long offset) throws FtpException {
        // A positive offset makes openData send REST before RETR, so reading starts there.
        Socket data = openData("RETR " + filename, offset);
        try {
            return dataInput(new Ftps$DataConnectionInputStream(this, data));
        } catch (IOException e) {
            IoUtils.closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Gets an output stream for writing a remote file. Closing it ends the transfer; a failure that
     * the server reports then is thrown as an IOException.
     *
     * @param filename the name of the file.
     * @param offset   the position in the file to start writing at.
     * @param append   <code>true</code> to append to the file (the offset is then not used).
     */
    public synchronized OutputStream getOutputStream(String filename, long offset, boolean append)
            throws FtpException {
        // APPE is always opened at offset 0, which is why the offset is unused when appending.
        Socket data = append ? openData("APPE " + filename, 0L) : openData("STOR " + filename, offset);
        try {
            return dataOutput(new Ftps$DataConnectionOutputStream(this, data));
        } catch (IOException e) {
            IoUtils.closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Checks whether a local file matches a remote file, comparing its CRC-32 with the server's
     * XCRC reply.
     *
     * @return <code>true</code> if the checksums are the same.
     * @throws FtpException if the server has no checksum for the file.
     */
    public synchronized boolean checksum(File localFile, String remoteFile) throws FtpException {
        long local;
        InputStream in = null;
        try {
            in = new FileInputStream(localFile);
            local = new CRCComputer().compute(in, localFile.length());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        // A negative XCRC reply throws from issueCommand. The first token is the reply code.
        StringTokenizer reply = new StringTokenizer(issueCommand("XCRC " + remoteFile));
        reply.nextToken();
        try {
            // Example: the reply "250 1A2B3C4D" compares 0x1A2B3C4D with the local CRC. A missing
            // or non-hexadecimal value gives false.
            return reply.hasMoreTokens() && Long.parseLong(reply.nextToken(), 16) == local;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // directory trees in threads

    /**
     * Downloads a remote directory tree into a local directory of the same name in the local
     * directory. The files are dealt out to the given number of threads, each with a connection
     * of its own and the settings of this object.
     *
     * @param dirName        the remote directory.
     * @param verifyChecksum <code>true</code> to compare checksums where the server offers them.
     * @param threads        the number of threads.
     * @throws FtpException if a file fails to download or its checksum differs.
     */
    public synchronized void downloadDir(String dirName, boolean verifyChecksum, int threads)
            throws FtpException {
        // The starting directory is restored even if listing fails, and the absolute path from PWD
        // keeps the item paths independent of the current directory.
        String startDir = getDir();
        setDir(dirName);
        String remoteDir = getDir();
        Vector files = new Vector();
        try {
            listRemoteFiles(remoteDir, files);
        } finally {
            setDir(startDir);
        }
        // The local tree is named after the last element of the remote path. Example: /pub/data
        // becomes data in the local directory.
        File target = makeLocalDir(new File(remoteDir).getName());
        Vector[] parts = deal(files, threads);
        Vector items = new Vector();
        for (int i = 0; i < parts.length; i++) {
            items.add(new Ftps$FtpsDownloadItem(this, this, parts[i], verifyChecksum, remoteDir, target));
        }
        runItems(items);
    }

    // adds the paths of the files under a remote directory, recursively
    private void listRemoteFiles(String dir, Vector files) throws FtpException {
        setDir(dir);
        Vector dirs = new Vector();
        // This avoids a double slash when dir is the root "/".
        String prefix = dir.endsWith("/") ? dir : dir + "/";
        for (Enumeration e = getDirListing(); e.hasMoreElements(); ) {
            FtpFile file = (FtpFile) e.nextElement();
            String name = file.getFilename();
            if (!file.isDirectory()) {
                files.add(prefix + name);
            } else if (!name.equals(".") && !name.equals("..")) {
                dirs.add(prefix + name);
            }
        }
        // Subdirectories are listed only after this listing is read, because listRemoteFiles
        // changes the remote directory.
        for (int i = 0; i < dirs.size(); i++) {
            listRemoteFiles((String) dirs.get(i), files);
        }
    }

    /**
     * Uploads a local directory tree into a remote directory of the same name in the current
     * remote directory, made where missing. The files are dealt out to the given number of
     * threads, each with a connection of its own and the settings of this object.
     *
     * @param dir            the local directory.
     * @param tempSuffix     the suffix of the temporary names (see {@link #upload(String, File)}),
     *                       or <code>null</code>.
     * @param verifyChecksum <code>true</code> to compare checksums where the server offers them.
     * @param threads        the number of threads.
     * @throws FtpException if a file fails to upload or its checksum differs.
     */
    public synchronized void uploadDir(File dir, String tempSuffix, boolean verifyChecksum, int threads)
            throws FtpException {
        File base = dir.getAbsoluteFile();
        String startDir = getDir();
        // This leaves the remote directory at the new base directory, so PWD below returns its
        // absolute path for the items.
        enterRelativeDir(this, base.getName());
        String remoteDir = getDir();
        setDir(startDir);
        Vector[] parts = deal(FileTreeUtils.listFiles(base), threads);
        Vector items = new Vector();
        for (int i = 0; i < parts.length; i++) {
            items.add(new Ftps$FtpsUploadItem(this, this, tempSuffix, parts[i], remoteDir, base, verifyChecksum));
        }
        runItems(items);
    }

    // deals the files round-robin into one list per thread, leaving out empty lists
    private static Vector[] deal(Vector files, int threads) {
        // Example: with 5 files and 2 threads, the parts are files 0, 2 and 4, and files 1 and 3.
        // With no files, or threads below 1, there is one part, which may be empty.
        int count = Math.max(1, Math.min(threads, files.size()));
        Vector[] parts = new Vector[count];
        for (int i = 0; i < count; i++) {
            parts[i] = new Vector();
        }
        for (int i = 0; i < files.size(); i++) {
            parts[i % count].add(files.get(i));
        }
        return parts;
    }

    private void runItems(Vector items) throws FtpException {
        // Cleared so that a failure from an earlier run is not thrown again.
        itemFailure = null;
        for (int i = 0; i < items.size(); i++) {
            ((Thread) items.get(i)).start();
        }
        for (int i = 0; i < items.size(); i++) {
            try {
                ((Thread) items.get(i)).join();
            } catch (InterruptedException e) {
                // Restores the interrupt status and returns at once, without joining the remaining
                // items or checking itemFailure.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Every item is joined before a failure is thrown, so all threads have ended when the
        // caller sees it.
        if (itemFailure != null) {
            throw itemFailure;
        }
    }
}
