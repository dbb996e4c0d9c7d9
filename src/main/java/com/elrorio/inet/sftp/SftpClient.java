/*
 * Implements a remote file system over SFTP on top of a Connection, with the connection's streams
 * wrapped in a PacketReader and a PacketWriter. The public constructor registers the response
 * packet types and then performs the init exchange, which requires the server to report exactly
 * the same protocol version and records any extensions the server announces. Each file operation
 * builds a request packet and passes it to sendRequest, which writes it and reads exactly one
 * reply under the client's lock. An assert helper then checks the reply's type or status code
 * before the handle, data, names or attributes are taken out of it. The charset field is shared by
 * every packet write and read, and the reader must have its packet types registered before any
 * reply can be decoded.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpClose;
import com.elrorio.inet.sftp.packets.SshFxpData;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.sftp.packets.SshFxpHandle;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.packets.SshFxpOpendir;
import com.elrorio.inet.sftp.packets.SshFxpRead;
import com.elrorio.inet.sftp.packets.SshFxpReaddir;
import com.elrorio.inet.sftp.packets.SshFxpRealpath;
import com.elrorio.inet.sftp.packets.SshFxpRemove;
import com.elrorio.inet.sftp.packets.SshFxpRmdir;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.sftp.packets.SshFxpWrite;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SftpClient implements JFileSystem {

    /**
     * Message and default texts are looked up by position. Index 2 is the default charset, 1 is
     * used for an unexpected reply type, and 4 is prefixed to a numeric status code. Index 5 is
     * the message for a non-SftpFile parent, 0 is used for an empty realpath result, and 6 and 3
     * are logged on write and read failures.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * create looks up a constructor with these parameter types, so any class passed to create
     * needs a public (Connection, SftpConfiguration) constructor, because getConstructor only
     * finds public ones.
     */
    private static final Class[] constructorParamTypes = {Connection.class, SftpConfiguration.class};

    /**
     * Current implementation implements Version 1 of SFTP Protocol
     */
    public static final int VERSION = 1;
    /**
     * Protocol version sent in the init request, which the server's version reply must match
     * exactly.
     */
    protected int version = 0;
    protected Connection connection = null;
    protected PacketReader reader = null;
    protected PacketWriter writer = null;
    /**
     * Filled once by initProtocol from the version reply. Keys are extension names, and values are
     * read back as byte arrays by getExtension.
     */
    protected Map serverExtensions;

    /**
     * Charset name passed to every packet write and read and used to decode the name realPath
     * returns. It starts as STRINGS[2] and can be replaced through setCharset.
     */
    private String charset = STRINGS[2];
    protected final SftpConfiguration.SftpLogger logger;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Builds a client of the given class by reflection. If construction fails, the connection is
     * closed first, because no client exists to own it. When SftpPacket.mode is 0, a
     * BadVersionException thrown by the constructor is rethrown unchanged. Any other constructor
     * failure is wrapped in an SftpException whose cause is the InvocationTargetException. For
     * lookup or instantiation failures, an SftpException's inner exception becomes the cause;
     * other exceptions become the cause directly.
     */
    public static SftpClient create(Class sftpClientClass, Connection connection, SftpConfiguration configuration)
            throws SftpException {
        try {
            Object[] args = {connection, configuration};
            Constructor constructor = sftpClientClass.getConstructor(constructorParamTypes);
            return (SftpClient) constructor.newInstance(args);
        } catch (InvocationTargetException ex) {
            connection.close();
            Throwable e = ex.getTargetException();
            if (SftpPacket.mode != 0 || e instanceof BadVersionException) {
                throw (BadVersionException) e;
            }
            throw new SftpException(ex.getMessage(), ex);
        } catch (Exception e) {
            connection.close();
            Exception wrappedException;
            if (SftpPacket.mode == 0) {
                if (e instanceof SftpException) {
                    wrappedException = ((SftpException) e).getException();
                } else {
                    wrappedException = e;
                }
            } else {
                wrappedException = e;
            }
            throw new SftpException(e.getMessage(), wrappedException);
        }
    }

    /**
     * Full handshake order: base setup, registering the reply packet types, then the init
     * exchange. A non-version reply or a version mismatch closes the connection and throws.
     */
    public SftpClient(Connection conn, SftpConfiguration configuration) throws IOException {
        this(VERSION, conn, configuration);
        setupReader();
        initProtocol();
    }

    /**
     * Wraps the streams and creates the logger but registers no packet types and sends no init, so
     * code using this constructor directly must call setupReader and initProtocol itself. The
     * configuration is dereferenced after the reader and writer are created.
     */
    protected SftpClient(int version, Connection conn, SftpConfiguration configuration) throws IOException {
        this.serverExtensions = Collections.synchronizedMap(new HashMap());
        Checks.requireNonNull(conn);
        this.version = version;
        connection = conn;
        reader = new PacketReader(connection.getInputStream());
        writer = new PacketWriter(connection.getOutputStream());
        logger = configuration.createLogger();
        logger.started();
    }

    /**
     * The reader can decode only types registered here. SshFxpVersion in particular must be
     * registered before initProtocol reads the server's reply.
     */
    protected void setupReader() {
        registerPacket(SshFxpAttrs.TYPE, SshFxpAttrs.class);
        registerPacket(SshFxpData.TYPE, SshFxpData.class);
        registerPacket(SshFxpHandle.TYPE, SshFxpHandle.class);
        registerPacket(SshFxpName.TYPE, SshFxpName.class);
        registerPacket(SshFxpStatus.TYPE, SshFxpStatus.class);
        registerPacket(SshFxpVersion.TYPE, SshFxpVersion.class);
    }

    /**
     * Delegates to the shared PacketReader, so the registration applies to every later
     * receivePacket call.
     */
    public void registerPacket(int type, Class packet) {
        reader.registerPacket(type, packet);
    }

    public void unregisterPacket(int type) {
        reader.unregisterPacket(type);
    }

    public boolean knowsPacket(int type) {
        return reader.knowsPacket(type);
    }

    /**
     * In mode 0, a reply that is not a version packet closes the client and throws. Extensions are
     * copied only after assertCompatibleVersion accepts the reported version.
     */
    protected void initProtocol() throws SftpException {
        SshFxpInit initRequest = new SshFxpInit(version);
        SftpPacket response = sendRequest(initRequest);
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpVersion)) {
                close();
                throw new RequestException(STRINGS[1], initRequest, response);
            }
        }
        SshFxpVersion versionResponse = (SshFxpVersion) response;
        assertCompatibleVersion(versionResponse.getVersion());
        serverExtensions.putAll(versionResponse.getExtensions());
    }

    /**
     * Only exact equality passes, and there is no fallback to a lower version. For example, if the
     * client sends 1 and the server answers 3, the client is closed and BadVersionException(1, 3)
     * is thrown.
     */
    protected void assertCompatibleVersion(int responseVersion) throws BadVersionException {
        if (SftpPacket.mode == 0) {
            if (version == responseVersion) {
                return;
            }
        }
        close();
        throw new BadVersionException(version, responseVersion);
    }

    /**
     * When the garbage collector reclaims a client that is still open, the connection is closed
     * here (in mode 0).
     */
    protected void finalize() throws Throwable {
        if (SftpPacket.mode == 0) {
            if (!isClosed()) {
                close();
            }
        }
        super.finalize();
    }

    /**
     * In mode 0, a second call returns early, so the streams and connection are closed only once
     * and logger.closed is reported once. The reader and writer are closed before the connection
     * they wrap.
     */
    public synchronized void close() {
        if (SftpPacket.mode == 0) {
            if (isClosed()) {
                return;
            }
            reader.close();
            writer.close();
            connection.close();
        }
        logger.closed();
    }

    /**
     * Closed state comes from the connection itself, so closing the connection elsewhere also
     * makes this client report closed.
     */
    public synchronized boolean isClosed() {
        return connection.isClosed();
    }


    //external access
    public int getVersion() {
        return version;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean containsExtension(String sftpExtension) {
        return serverExtensions.containsKey(sftpExtension);
    }

    /**
     * Returns null when the server did not announce that extension in its version reply.
     */
    public byte[] getExtension(String sftpExtension) {
        return (byte[]) serverExtensions.get(sftpExtension);
    }

    public String getStringExtension(String sftpExtension) {
        byte[] extension = getExtension(sftpExtension);
        // Decodes with the platform default charset, not the client's charset field.
        return extension != null ? new String(extension) : null;
    }
//------------ filesystem methods

    public JFile getFile(String path) {
        Checks.requireNonNull(path);
        return new SftpFile(path, this);
    }

    /**
     * SftpFile's constructor takes an SftpFile parent, so Checks.require rejects any other JFile
     * implementation with STRINGS[5].
     */
    public JFile getFile(JFile parent, String path) {
        Checks.requireNonNull(parent);
        Checks.requireNonNull(path);
        Checks.require(parent instanceof SftpFile, STRINGS[5]);
        return new SftpFile((SftpFile) parent, path, this);
    }

    public JFile getFile(JFile parent, String path, SftpFileAttributes attrs) {
        Checks.requireNonNull(parent);
        Checks.requireNonNull(path);
        Checks.require(parent instanceof SftpFile, STRINGS[5]);
        return new SftpFile((SftpFile) parent, path, attrs, this);
    }

    /**
     * Synchronized so another thread cannot slip its own packet between this write and the
     * matching read. Replies are paired with requests purely by arrival order.
     */
    public synchronized SftpPacket sendRequest(SftpPacket request) throws SftpException {
        Checks.requireNonNull(request);

        sendPacket(request);

        return receivePacket();
    }

    /**
     * Used for requests whose only reply is a status packet, where code 0 means success.
     */
    protected synchronized void sendStatusRequest(SftpPacket request) throws SftpException {
        SftpPacket response = sendRequest(request);
        assertStatusOK(request, response);
    }

    /**
     * The packet is logged as sent before the write, so a failed write is logged as sent and then
     * as an error. In mode 0, exceptions that are not SftpExceptions are wrapped.
     */
    protected void sendPacket(SftpPacket request) throws SftpException {
        try {
            logger.packetSent(request);
            writer.writePacket(request, charset);
        } catch (Exception e) {
            logger.error(STRINGS[6], e);
            SftpException wrappedException;
            if (SftpPacket.mode == 0) {
                if (!(e instanceof SftpException)) {
                    wrappedException = new SftpException(e.getMessage(), e);
                } else {
                    wrappedException = (SftpException) e;
                }
            } else {
                wrappedException = (SftpException) e;
            }
            throw wrappedException;
        }
    }

    /**
     * Blocks until the next whole packet arrives. Only IOException is wrapped, so runtime
     * exceptions from the reader pass through unchanged.
     */
    protected SftpPacket receivePacket() throws SftpException {
        try {
            SftpPacket response = reader.readPacket(charset);
            logger.packetReceived(response);
            return response;
        } catch (IOException e) {
            logger.error(STRINGS[3], e);
            throw new SftpException(e.getMessage(), e);
        }
    }

    public byte[] open(String path, JFileOpenFlags flags, JAcl.Mask mask, SftpFileAttributes attrs)
            throws SftpException {
        SshFxpOpen request = new SshFxpOpen(path, flags, mask, attrs);
        return open(request);
    }

    /**
     * A status reply means the server refused, and assertNoError turns it into a RequestException
     * carrying the code. Otherwise the handle bytes are returned for later use with read, write,
     * fstat, setFstat and close.
     */
    protected byte[] open(SshFxpOpen request) throws SftpException {
        SftpPacket response = sendRequest(request);
        assertNoError(request, response);
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpHandle)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        return ((SshFxpHandle) response).getHandle();
    }

    /**
     * Releases one server-side handle. The no-argument close shuts the whole client instead.
     */
    public void close(byte[] fileHandle) throws SftpException {
        sendStatusRequest(new SshFxpClose(fileHandle));
    }

    /**
     * In mode 0, returns null at end of file: a status reply with code 1 means EOF, and any other
     * status code throws. For example, a caller reading 4096 bytes at offset 0 advances the offset
     * by the length of each returned array until null comes back.
     */
    public byte[] read(byte[] fileHandle, long offset, int length) throws SftpException {
        SshFxpRead request = new SshFxpRead(fileHandle, offset, length);
        SftpPacket response = sendRequest(request);
        if (SftpPacket.mode == 0) {
            if (response instanceof SshFxpStatus) {
                assertEofReached(request, response);
                return null;
            }
            if (!(response instanceof SshFxpData)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        } else if (!(response instanceof SshFxpStatus)) {
            throw new RequestException(STRINGS[1], request, response);
        }
        return ((SshFxpData) response).getData();
    }

    public void write(byte[] fileHandle, long offset, byte[] data) throws SftpException {
        sendStatusRequest(new SshFxpWrite(fileHandle, offset, data));
    }

    /**
     * Only RequestException is converted, through SftpExceptionFactory, using the path. Other
     * SftpExceptions propagate unchanged.
     */
    public void remove(String path) throws SftpException {
        try {
            sendStatusRequest(new SshFxpRemove(path));
        } catch (RequestException e) {
            throw SftpExceptionFactory.getException(e, path);
        }
    }

    public void mkdir(String path, SftpFileAttributes attrs) throws SftpException {
        sendStatusRequest(new SshFxpMkdir(path, attrs));
    }

    public void rmdir(String path) throws SftpException {
        sendStatusRequest(new SshFxpRmdir(path));
    }

    /**
     * Same reply handling as open: a status reply throws, and otherwise the directory handle is
     * returned for readdir and close.
     */
    public byte[] opendir(String path) throws SftpException {
        SshFxpOpendir request = new SshFxpOpendir(path);
        SftpPacket response = sendRequest(request);
        assertNoError(request, response);
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpHandle)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        return ((SshFxpHandle) response).getHandle();
    }

    /**
     * Meant to be called repeatedly on the same handle, with each call returning one batch of
     * names. In mode 0, null is returned once a status with code 1 (EOF) arrives, and any other
     * status code throws.
     */
    public SftpName[] readdir(byte[] dirHandle) throws SftpException {
        SshFxpReaddir request = new SshFxpReaddir(dirHandle);
        SftpPacket response = sendRequest(request);
        if (SftpPacket.mode == 0) {
            if (response instanceof SshFxpStatus) {
                assertEofReached(request, response);
                return null;
            }
            if (!(response instanceof SshFxpName)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        } else if (!(response instanceof SshFxpStatus)) {
            throw new RequestException(STRINGS[1], request, response);
        }
        return ((SshFxpName) response).getNames();
    }

    public SftpFileAttributes stat(String path) throws SftpException {
        return getStat(new SshFxpStat(path));
    }

    /**
     * Unlike stat, lstat reports on a symbolic link itself rather than its target.
     */
    public SftpFileAttributes lstat(String path) throws SftpException {
        return getStat(new SshFxpLstat(path));
    }

    public SftpFileAttributes fstat(byte[] fileHandle) throws SftpException {
        return getStat(new SshFxpFstat(fileHandle));
    }

    /**
     * Shared by stat, lstat and fstat, because all three expect an attrs reply on success and a
     * status reply on failure.
     */
    protected SftpFileAttributes getStat(SftpPacket request) throws SftpException {
        SftpPacket response = sendRequest(request);
        assertNoError(request, response);
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpAttrs)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        return ((SshFxpAttrs) response).getAttrs();
    }

    public void setStat(String path, SftpFileAttributes attr) throws SftpException {
        sendStatusRequest(new SshFxpSetstat(path, attr));
    }

    public void setFstat(byte[] fileHandle, SftpFileAttributes attr) throws SftpException {
        sendStatusRequest(new SshFxpFsetstat(fileHandle, attr));
    }

    /**
     * The server resolves the name. Only the first returned entry is used, decoded with the
     * client's charset, and in mode 0 an empty name list throws.
     */
    public String realPath(String name) throws SftpException {
        SshFxpRealpath request = new SshFxpRealpath(name);
        SftpPacket response = sendRequest(request);
        assertNoError(request, response);
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpName)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        SftpName[] names = ((SshFxpName) response).getNames();
        if (SftpPacket.mode == 0) {
            if (names.length == 0) {
                throw new SftpException(STRINGS[0]);
            }
        }
        return names[0].getFileName(charset);
    }

    /**
     * In mode 0, any status reply counts as an error here, even code 0, because callers expect a
     * non-status reply on success.
     */
    protected void assertNoError(SftpPacket request, SftpPacket response)
            throws RequestException {
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpStatus)) {
                return;
            }
        }
        int errorCode = ((SshFxpStatus) response).getCode();
        throw new RequestException(STRINGS[4] + errorCode, request, response);
    }

    /**
     * For example, status code 2 throws a RequestException whose message is STRINGS[4] followed by
     * "2". Only code 0 passes.
     */
    protected void assertStatusOK(SftpPacket request, SftpPacket response)
            throws RequestException {
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpStatus)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        int errorCode = ((SshFxpStatus) response).getCode();
        if (errorCode != 0) {
            throw new RequestException(STRINGS[4] + errorCode, request, response);
        }
    }

    /**
     * Only status code 1 passes, marking the end of a read or directory listing. Any other code,
     * including 0, throws.
     */
    protected void assertEofReached(SftpPacket request, SftpPacket response)
            throws RequestException {
        if (SftpPacket.mode == 0) {
            if (!(response instanceof SshFxpStatus)) {
                throw new RequestException(STRINGS[1], request, response);
            }
        }
        int errorCode = ((SshFxpStatus) response).getCode();
        if (errorCode != 1) {
            throw new RequestException(STRINGS[4] + errorCode, request, response);
        }
    }

    public String getCharset() {
        return charset;
    }

    /**
     * The new charset applies to every later packet write and read and to names decoded by
     * realPath.
     */
    public void setCharset(String charset) {
        Checks.requireString(charset);
        this.charset = charset;
    }

}
