/*
 * Runs an FTP client over one control socket. Each command is written as a CRLF-terminated line,
 * and its reply, multi-line ones included, is read back into responseCode and lastReply. Settings
 * such as passive mode, EPSV/EPRT, the data-port range and compression are read each time a
 * transfer or listing opens a data connection. A transfer first syncs TYPE and MODE in
 * prepareTransfer; openDataConnection then sends REST and the command and expects a 1xx reply, and
 * transfer or list copies the data before the final reply is read. closeControl clears the
 * per-connection caches, and the public methods are synchronized on the instance.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The FTP engine: speaks FTP (RFC 959, with the extensions of RFC 2389,
 * 2428 and 3659) over its control connection and opens a data connection,
 * passive or active, for each transfer and listing. It can be used on its
 * own or behind {@link Ftp}.
 */
public class FtpBaseImplementation extends FtpImplementation implements ClientProtocolInterpreter {

    /**
     * Pattern of the MDTM, MFMT and MFCT timestamps; its length, 14, also caps how much of an MDTM
     * reply is parsed.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * The socket and its reader and writer are set together by connect and cleared together by
     * closeControl; sendCommand and receiveReply report "Not connected" when the streams are null.
     */
    private Socket controlSocket = null;
    private BufferedReader controlInput = null;
    private Writer controlOutput = null;
    /**
     * Code and full text of the last reply read; every receiveReply overwrites both, so they must
     * be read right after the reply of interest.
     */
    private int responseCode = 0;
    private String lastReply = null;

    /**
     * These force EPSV and EPRT; without them EPSV is still chosen for IPv6 control connections
     * when autoDetectIpv6 is set, and EPRT for an IPv6 local address.
     */
    private boolean useEPSV = false;
    private boolean useEPRT = false;
    /**
     * When true a SIZE reply other than 213 throws; when false getFileSize returns -1 instead.
     */
    private boolean errorOnSizeCommand = true;
    /**
     * In passive mode, open the data socket before sending the transfer command rather than after
     * it.
     */
    private boolean connectBeforeCommand = false;
    /**
     * Range of local ports tried for active data connections; an end below the start is treated as
     * equal to the start.
     */
    private int dataPortStart = 0;
    private int dataPortEnd = 0;
    private int transferMode = Ftp.BINARY;
    private boolean passive = true;
    /**
     * Host for passive data connections in place of the one the server names; null keeps the
     * server's.
     */
    private String natAddress = null;
    private boolean compression = false;
    private int sendBufferSize = 0;
    private int receiveBufferSize = 0;

    // state of the current connection
    private char currentType = 0;
    /**
     * Together with currentType, the TYPE and MODE last accepted by the server, 0 when unknown, so
     * setType and setMode send a command only on a change.
     */
    private char currentMode = 0;
    /**
     * Filled on first use and cleared by closeControl, so each new connection asks FEAT and SYST
     * again.
     */
    private Vector features = null;
    private String systemType = null;

    public FtpBaseImplementation() {
        super();
    }

    // ---------------------------------------------------------------- control connection

    public synchronized void connect() throws FtpException {
        // Connects and logs in with the user and password set beforehand.
        connect(true);
    }

    /**
     * Opens the control connection and reads the greeting.
     *
     * @param autologin <code>true</code> to log in afterwards.
     * @throws FtpException if the connection fails or the server refuses it.
     */
    public synchronized void connect(boolean autologin) throws FtpException {
        // Any earlier connection is dropped first, so a reconnect never reuses the old socket or
        // the cached TYPE, MODE, FEAT and SYST.
        closeControl();
        try {
            // A port of 0 or less falls back to DEFAULT_FTP_PORT.
            controlSocket = openSocket(host, port > 0 ? port : DEFAULT_FTP_PORT);
            controlInput = new BufferedReader(getInputStreamReader(controlSocket.getInputStream()));
            controlOutput = getOutputStreamWriter(controlSocket.getOutputStream());
        } catch (IOException e) {
            // Closes whatever was opened before the failure, such as a socket whose streams could
            // not be wrapped.
            closeControl();
            throw new FtpException(e.getMessage(), e);
        }
        // Stream mode is where a new connection starts, so setMode sends nothing until compression
        // is turned on.
        currentMode = 'S';
        String reply = receiveReply();
        // Preliminary 1xx greetings, such as a 120 asking the client to wait, are skipped until a
        // completion reply arrives; only 220 accepts the connection.
        while (responseCode < 200) {
            reply = receiveReply();
        }
        if (responseCode != 220) {
            closeControl();
            throw new FtpException(reply);
        }
        // The event fires before login, so listeners see the connection even when login then
        // fails.
        fireEvent(new FtpConnectedEvent(this, host));
        if (autologin) {
            login();
        }
    }

    /**
     * Logs in with the user, the password and, when the server asks for it,
     * the account.
     */
    public synchronized void login() throws FtpException {
        // USER alone may finish with 230; a 331 asks for PASS, and a 332 after that asks for ACCT.
        String reply = execute("USER " + user);
        if (responseCode == 331) {
            reply = execute("PASS " + password);
        }
        if (responseCode == 332 && account != null) {
            reply = execute("ACCT " + account);
        }
        // Any final code outside 2xx fails, including a 332 left unanswered because no account is
        // set.
        if (responseCode / 100 != 2) {
            throw new FtpException(reply);
        }
    }

    /**
     * Changes the password of the user with the SITE PSWD command.
     */
    public synchronized void changePassword(String oldPassword, String newPassword) throws FtpException {
        // The stored password changes only after the server accepts, since issueCommandCheck
        // throws on 4xx and 5xx.
        issueCommandCheck("SITE PSWD " + oldPassword + " " + newPassword);
        password = newPassword;
    }

    public synchronized void disconnect() {
        // QUIT is sent only on an open socket and its failure is ignored; the socket is closed in
        // every case.
        if (isConnected()) {
            try {
                execute("QUIT");
            } catch (FtpException e) {
                // the connection is closed anyway
            }
        }
        closeControl();
    }

    public synchronized boolean isConnected() {
        // Becomes false after closeControl, including the one readLine performs when the server
        // drops the connection.
        return controlSocket != null && !controlSocket.isClosed();
    }

    /**
     * Sends a command on the control connection without reading the reply.
     */
    public synchronized void sendCommand(String command) throws FtpException {
        if (controlOutput == null) {
            throw new FtpException("Not connected");
        }
        try {
            // Each command is one CRLF-terminated line, flushed at once so the server has it
            // before a reply is awaited.
            controlOutput.write(command + "\r\n");
            controlOutput.flush();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        // Logging and the command event happen only once the write has succeeded.
        debugPrint(command);
        fireEvent(new FtpCommandEvent(this, command));
    }

    /**
     * Reads one reply, all its lines, from the control connection.
     *
     * @return the reply text, lines joined by a newline.
     */
    public synchronized String receiveReply() throws FtpException {
        if (controlInput == null) {
            throw new FtpException("Not connected");
        }
        try {
            String line = readLine();
            StringBuffer reply = new StringBuffer(line);
            // A '-' as fourth character opens a multi-line reply, which ends at the line starting
            // with the same code and a space; 211-Features ... 211 End is read as one reply with
            // code 211.
            if (line.length() > 3 && line.charAt(3) == '-') {
                String end = line.substring(0, 3) + " ";
                do {
                    line = readLine();
                    reply.append('\n').append(line);
                } while (!line.startsWith(end));
            }
            try {
                // The code comes from the last line; a line that does not start with three digits
                // throws with the text read so far.
                responseCode = Integer.parseInt(line.substring(0, Math.min(3, line.length())));
            } catch (NumberFormatException e) {
                throw new FtpException(reply.toString(), e);
            }
            lastReply = reply.toString();
            debugPrint(lastReply);
            fireEvent(new FtpResponseEvent(this, lastReply));
            return lastReply;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Reads a reply and fails if it is negative (4xx or 5xx).
     */
    public synchronized void readResponse() throws FtpException {
        check(receiveReply());
    }

    public synchronized String issueCommand(String command) throws FtpException {
        // Returns the reply whatever its code; callers inspect getResponseCode.
        return execute(command);
    }

    public synchronized String issueCommandCheck(String command) throws FtpException {
        // Like issueCommand but throws for 4xx and 5xx; 1xx, 2xx and 3xx replies are returned.
        return check(execute(command));
    }

    public synchronized int getResponseCode() {
        return responseCode;
    }

    public synchronized String noop() throws FtpException {
        return issueCommandCheck("NOOP");
    }

    public synchronized String getSystemType() throws FtpException {
        if (systemType == null) {
            // message strips the code, so 215 UNIX Type: L8 is cached as UNIX Type: L8.
            systemType = message(issueCommandCheck("SYST"));
        }
        return systemType;
    }

    /**
     * Returns the features of the FEAT reply, one per line, as a
     * {@link FeatRequest} run over this connection reads them.
     */
    public synchronized Vector getFeatures() throws FtpException {
        if (features == null) {
            // The FEAT exchange runs over this object as its ClientProtocolInterpreter; each
            // returned line is trimmed before caching.
            FeatRequest request = new FeatRequest();
            request.execute(this);
            String[] lines = request.getFeatures();
            Vector list = new Vector();
            for (int i = 0; i < lines.length; i++) {
                list.addElement(lines[i].trim());
            }
            features = list;
        }
        return features;
    }

    public synchronized boolean isFeatureSupported(String feature) {
        try {
            Enumeration e = getFeatures().elements();
            while (e.hasMoreElements()) {
                String line = (String) e.nextElement();
                // A feature matches its whole line or the line's first word, ignoring case, so
                // MLST matches the line MLST type*;size*; too.
                if (line.equalsIgnoreCase(feature) || new StringTokenizer(line).nextToken().equalsIgnoreCase(feature)) {
                    return true;
                }
            }
        } catch (FtpException e) {
            // no features known
        }
        // A failure to read FEAT counts as unsupported rather than throwing.
        return false;
    }

    // ---------------------------------------------------------------- settings

    public synchronized void setUseEPSV(boolean flag) {
        useEPSV = flag;
    }

    public synchronized boolean getUseEPSV() {
        return useEPSV;
    }

    public synchronized void setUseEPRT(boolean flag) {
        useEPRT = flag;
    }

    public synchronized boolean getUseEPRT() {
        return useEPRT;
    }

    public synchronized void setErrorOnSizeCommand(boolean flag) {
        errorOnSizeCommand = flag;
    }

    public synchronized boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    /**
     * Sets the local port of active data connections (start and end of the
     * range).
     */
    public synchronized void setDataPort(int port) {
        // Both ends get the same value, so listen tries only this port.
        dataPortStart = port;
        dataPortEnd = port;
    }

    /**
     * Returns the first port of the data-port range.
     */
    public synchronized int getDataPort() {
        return dataPortStart;
    }

    public synchronized void setConnectBeforeCommand(boolean flag) {
        connectBeforeCommand = flag;
    }

    public synchronized boolean getConnectBeforeCommand() {
        return connectBeforeCommand;
    }

    public synchronized int getDataPortStart() {
        return dataPortStart;
    }

    public synchronized int getDataPortEnd() {
        return dataPortEnd;
    }

    public synchronized void setDataPortStart(int dataPortStart) {
        this.dataPortStart = dataPortStart;
    }

    public synchronized void setDataPortEnd(int dataPortEnd) {
        this.dataPortEnd = dataPortEnd;
    }

    public synchronized int getTransferMode() {
        return transferMode;
    }

    /**
     * Sets {@link Ftp#AUTO}, {@link Ftp#ASCII} or {@link Ftp#BINARY}; when
     * connected, ASCII and binary are sent to the server at once.
     */
    public synchronized void setTransferMode(int transferMode) throws FtpException {
        this.transferMode = transferMode;
        // AUTO sends nothing here; prepareTransfer picks the type from each file name at transfer
        // time.
        if (isConnected() && transferMode != Ftp.AUTO) {
            setType(transferMode == Ftp.ASCII);
        }
    }

    public synchronized boolean isPassive() {
        return passive;
    }

    public synchronized void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * Sets the address passive data connections go to, in place of the one
     * the server names (for a server behind NAT).
     */
    public synchronized void setNATAddress(String address) throws FtpException {
        // Only passive connections use it; it replaces both the host of a PASV reply and the
        // control host used with EPSV.
        natAddress = address;
    }

    public synchronized String getNATAddress() {
        return natAddress;
    }

    /**
     * Sets whether data connections are compressed (MODE Z).
     */
    public synchronized void setCompression(boolean compression) {
        // Read by setMode before each transfer and listing, and when openDataConnection wraps the
        // data socket.
        this.compression = compression;
    }

    public synchronized boolean getCompression() {
        return compression;
    }

    public synchronized void setSendBufferSize(int size) {
        // openSocket applies these to every socket it opens later, control and passive data alike.
        sendBufferSize = size;
    }

    public synchronized void setReceiveBufferSize(int size) {
        receiveBufferSize = size;
    }

    // ---------------------------------------------------------------- directories and files

    public synchronized String getDir() throws FtpException {
        String reply = issueCommandCheck("PWD");
        // The directory is the text after the first quote up to the next lone quote, a doubled
        // quote standing for one: 257 "/a ""b"" c" is current yields /a "b" c. A reply without
        // quotes yields its text after the code.
        int start = reply.indexOf('"');
        if (start < 0) {
            return message(reply);
        }
        StringBuffer dir = new StringBuffer();
        for (int i = start + 1; i < reply.length(); i++) {
            char c = reply.charAt(i);
            if (c == '"') {
                if (i + 1 >= reply.length() || reply.charAt(i + 1) != '"') {
                    break;
                }
                i++;
            }
            dir.append(c);
        }
        return dir.toString();
    }

    public synchronized void setDir(String remoteDir) throws FtpException {
        issueCommandCheck("CWD " + remoteDir);
        // The event carries the argument as given, not the resulting absolute path.
        fireEvent(new FtpChangeDirEvent(this, remoteDir));
    }

    public synchronized void dirUp() throws FtpException {
        issueCommandCheck("CDUP");
        fireEvent(new FtpChangeDirEvent(this, ".."));
    }

    public synchronized void makeDir(String newDir) throws FtpException {
        issueCommandCheck("MKD " + newDir);
    }

    public synchronized void deleteDir(String remoteDir, boolean recursive) throws FtpException {
        if (recursive) {
            // Recursive deletion goes through deleteDirRecursive; otherwise a single RMD is sent.
            deleteDirRecursive(remoteDir);
        } else {
            issueCommandCheck("RMD " + remoteDir);
        }
    }

    public synchronized void deleteFile(String remoteFile) throws FtpException {
        issueCommandCheck("DELE " + remoteFile);
    }

    public synchronized void renameFile(String remoteFile, String newFilename) throws FtpException {
        String reply = execute("RNFR " + remoteFile);
        // RNFR must answer 350 before RNTO is sent, so a refused source fails without a second
        // command.
        if (responseCode != 350) {
            throw new FtpException(reply);
        }
        issueCommandCheck("RNTO " + newFilename);
        // getDir costs a PWD round trip, so it runs only when someone listens.
        if (hasListeners()) {
            fireEvent(new FtpRenameFileEvent(this, remoteFile, newFilename, getDir()));
        }
    }

    /**
     * Returns the size of a remote file (SIZE), or -1 if the server refuses
     * it and errors of the SIZE command are not to be thrown.
     */
    public synchronized long getFileSize(String remoteFile) throws FtpException {
        String reply = execute("SIZE " + remoteFile);
        if (responseCode != 213) {
            if (errorOnSizeCommand) {
                throw new FtpException(reply);
            }
            return -1;
        }
        // For 213 1024 the size is 1024; text after the code that is not a number throws
        // NumberFormatException.
        return Long.parseLong(message(reply).trim());
    }

    public synchronized Date getFileTimeStamp(String remoteFile) throws FtpException {
        String time = message(issueCommandCheck("MDTM " + remoteFile)).trim();
        try {
            // MDTM may append fractional seconds to yyyyMMddHHmmss; only the first 14 characters
            // are parsed, as UTC.
            return timeFormat().parse(time.substring(0, Math.min(TIME_FORMAT.length(), time.length())));
        } catch (ParseException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public synchronized void setFileTimeStamp(String remoteFile, Date timeStamp) throws FtpException {
        setFileModificationTime(remoteFile, timeStamp);
    }

    public synchronized void setFileCreationTime(String remoteFile, Date creationTime) throws FtpException {
        // MFCT and MFMT take the UTC time first, then the path.
        issueCommandCheck("MFCT " + timeFormat().format(creationTime) + " " + remoteFile);
    }

    public synchronized void setFileModificationTime(String remoteFile, Date modificationTime) throws FtpException {
        issueCommandCheck("MFMT " + timeFormat().format(modificationTime) + " " + remoteFile);
    }

    // ---------------------------------------------------------------- listings

    /**
     * Lists a directory (LIST) and parses the listing with the parser of the
     * {@link Ftp} this belongs to, or else with the one of the server's
     * system type.
     */
    public synchronized Vector getDirListing(String remoteDir) throws FtpException {
        // The listing is read whole before parsing; a parser set on the owning Ftp takes
        // precedence over the one chosen from SYST.
        String text = list(withArgument("LIST", remoteDir));
        FtpFileParser parser = ftp != null && ftp.getFtpFileParser() != null ? ftp.getFtpFileParser() : systemParser();
        Vector files = new Vector();
        try {
            Enumeration e = parser.parse(new BufferedReader(new StringReader(text)));
            while (e.hasMoreElements()) {
                files.addElement(e.nextElement());
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        fireEvent(new FtpListingEvent(this, files.elements()));
        return files;
    }

    /**
     * Lists the names in a directory (NLST).
     */
    public synchronized Vector getNameListing(String remoteDir) throws FtpException {
        // An empty or null directory sends bare NLST for the current directory; each non-empty
        // line is one name.
        Vector names = lines(list(withArgument("NLST", remoteDir)));
        fireEvent(new FtpListingEvent(this, names.elements()));
        return names;
    }

    public synchronized Vector getMachineDirListing(String remoteDir) throws FtpException {
        return getMachineDirListing(remoteDir, null);
    }

    /**
     * Lists a directory with MLSD, each entry read by
     * {@link MLSEntryAssembler}.
     */
    public synchronized Vector getMachineDirListing(String remoteDir, String arguments) throws FtpException {
        // Arguments go before the directory, as MLSD args dir; each non-empty line becomes one
        // FtpFile.
        Vector lines = lines(list(withArgument(withArgument("MLSD", arguments), remoteDir)));
        Vector files = new Vector();
        MLSEntryAssembler assembler = new MLSEntryAssembler();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            files.addElement(toFtpFile(assembler.restoreEntry(line), line));
        }
        fireEvent(new FtpListingEvent(this, files.elements()));
        return files;
    }

    /**
     * Lists one file with MLST.
     */
    public synchronized FtpFile getMachineFileListing(String remoteFile) throws FtpException {
        String reply = issueCommandCheck("MLST " + remoteFile);
        Vector lines = lines(reply);
        // An MLST reply has an opening line, the entry line and a closing line; fewer than three
        // lines is an error.
        if (lines.size() < 3) {
            throw new FtpException(reply);
        }
        String line = (String) lines.elementAt(1);
        // The entry line starts with one space, removed before its facts are read.
        if (line.startsWith(" ")) {
            line = line.substring(1);
        }
        return toFtpFile(new MLSEntryAssembler().restoreEntry(line), line);
    }

    // ---------------------------------------------------------------- transfers

    /**
     * Stores a stream as a remote file (STOR, or APPE to append). With a
     * start position the first bytes of the stream are skipped and the
     * server is told to restart there (REST).
     *
     * @param bytesToSend  the size of the data, for the progress events.
     * @param notification <code>true</code> to fire an {@link FtpUploadEvent}
     *                     when done.
     * @return the remote file name.
     */
    public synchronized String upload(InputStream istream, String remoteFile, boolean append, long startPos,
                                      long bytesToSend, boolean notification) throws FtpException {
        boolean ascii = prepareTransfer(remoteFile);
        if (startPos > 0) {
            // The local stream skips the offset while REST tells the server the same offset, so
            // both sides resume at the same byte.
            skip(istream, startPos);
        }
        long started = System.currentTimeMillis();
        // The clock starts before the data connection opens, so the reported duration includes its
        // setup.
        FtpConnection connection = openDataConnection((append ? "APPE " : "STOR ") + remoteFile, startPos);
        long sent = transfer(connection, istream, null, ascii, remoteFile, startPos, bytesToSend);
        if (notification && hasListeners()) {
            fireEvent(new FtpUploadEvent(this, remoteFile, getDir(), targetPath, sent,
                    System.currentTimeMillis() - started));
        }
        return remoteFile;
    }

    /**
     * Stores a stream under a name the server chooses (STOU).
     *
     * @param prefix the name to suggest, or <code>null</code>.
     * @return the name the server stored the file under.
     */
    public synchronized String uploadUnique(InputStream istream, String prefix) throws FtpException {
        boolean ascii = prepareTransfer(prefix);
        FtpConnection connection = openDataConnection(withArgument("STOU", prefix), 0);
        // The opening reply is saved now because transfer replaces lastReply with the final one.
        // An opening like 150 FILE: name gives the name directly; otherwise the final reply's text
        // up to its first colon is used, so 226 name: Transfer complete gives name.
        String opening = message(lastReply);
        transfer(connection, istream, null, ascii, prefix, 0, -1);
        if (opening.startsWith("FILE:")) {
            return opening.substring(5).trim();
        }
        String reply = message(lastReply);
        int colon = reply.indexOf(':');
        return (colon < 0 ? reply : reply.substring(0, colon)).trim();
    }

    /**
     * Retrieves a remote file (RETR) into a stream, from the start position
     * on (REST).
     */
    public synchronized void download(OutputStream ostream, String remoteFile, long startPos) throws FtpException {
        boolean ascii = prepareTransfer(remoteFile);
        FtpConnection connection = openDataConnection("RETR " + remoteFile, startPos);
        // The target stream is flushed but left open; closing it is the caller's job.
        transfer(connection, null, ostream, ascii, remoteFile, startPos, -1);
    }

    /**
     * Opens a stream on a remote file; closing it reads the server's reply.
     */
    public synchronized InputStream getInputStream(String remoteFile, long startPos) throws FtpException {
        prepareTransfer(remoteFile);
        FtpConnection connection = openDataConnection("RETR " + remoteFile, startPos);
        try {
            return new FtpBaseImplementation$DataConnectionInputStream(this, connection);
        } catch (FtpException e) {
            // A data connection that no stream will own is closed here.
            connection.close();
            throw e;
        }
    }

    /**
     * Opens a stream to a remote file; closing it reads the server's reply.
     */
    public synchronized OutputStream getOutputStream(String remoteFile, boolean append, long startPos)
            throws FtpException {
        prepareTransfer(remoteFile);
        FtpConnection connection = openDataConnection((append ? "APPE " : "STOR ") + remoteFile, startPos);
        try {
            return new FtpBaseImplementation$DataConnectionOutputStream(this, connection);
        } catch (FtpException e) {
            connection.close();
            throw e;
        }
    }

    // ---------------------------------------------------------------- internals

    private String execute(String command) throws FtpException {
        // Every command that expects a reply goes through this pair, so responseCode matches the
        // reply returned.
        sendCommand(command);
        return receiveReply();
    }

    private String check(String reply) throws FtpException {
        // Only 4xx and 5xx fail; preliminary and intermediate replies pass.
        if (responseCode >= 400) {
            throw new FtpException(reply);
        }
        return reply;
    }

    private String readLine() throws IOException, FtpException {
        String line = controlInput.readLine();
        // A null line means the server closed the control connection; state is dropped and
        // listeners told before throwing.
        if (line == null) {
            closeControl();
            fireEvent(new FtpConnectionLostEvent(this, host));
            throw new FtpException("Connection closed by " + host);
        }
        return line;
    }

    private void closeControl() {
        IoUtils.closeQuietly(controlSocket);
        controlSocket = null;
        controlInput = null;
        controlOutput = null;
        // Resetting these makes the next connection resend TYPE and MODE and ask FEAT and SYST
        // again.
        currentType = 0;
        currentMode = 0;
        features = null;
        systemType = null;
    }

    private static String message(String reply) {
        // Drops the three-digit code and its separator; replies of four characters or fewer give
        // an empty string.
        return reply.length() > 4 ? reply.substring(4) : "";
    }

    private static String withArgument(String command, String argument) {
        // A null or empty argument gives the bare command, so getNameListing("") sends NLST.
        return argument == null || argument.length() == 0 ? command : command + " " + argument;
    }

    private static Vector lines(String text) {
        Vector lines = new Vector();
        // CR and LF both split and empty tokens are skipped, so CRLF endings and blank lines leave
        // no empty entries.
        StringTokenizer tokens = new StringTokenizer(text, "\r\n");
        while (tokens.hasMoreTokens()) {
            lines.addElement(tokens.nextToken());
        }
        return lines;
    }

    private static SimpleDateFormat timeFormat() {
        // A fresh formatter per call, fixed to UTC, so no parsing state is shared between calls.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private FtpFileParser systemParser() throws FtpException {
        // Chosen by substrings of the uppercased SYST text: VMS, then OS/400, anything else Unix.
        String system = getSystemType().toUpperCase();
        if (system.indexOf("VMS") >= 0) {
            return new VMSParser();
        }
        if (system.indexOf("OS/400") >= 0) {
            return new AS400Parser();
        }
        return new UnixParser();
    }

    private static FtpFile toFtpFile(MLSEntry entry, String line) {
        MLSEntry.Type type = entry.getType();
        // cdir and pdir entries count as directories; a missing size becomes 0 and the raw line is
        // kept with the file.
        boolean directory = type == MLSEntry.Type.DIRECTORY || type == MLSEntry.Type.CURRENT_DIRECTORY
                || type == MLSEntry.Type.PARENT_DIRECTORY;
        long size = entry.getSize() == null ? 0 : entry.getSize().longValue();
        return new FtpFile(entry.getPathname(), size, null, null, null, null, null, directory, false, null, 0,
                line, true);
    }

    private Socket openSocket(String hostname, int portNumber) throws IOException {
        ConnectionParameters parameters = new ConnectionParameters(hostname, portNumber, timeout, proxyHostname,
                proxyPort, proxyUsername, proxyPassword, null);
        parameters.setProxyType(proxyType);
        parameters.setSoTimeout(timeout);
        parameters.setSendBuffer(sendBufferSize);
        parameters.setReceiveBuffer(receiveBufferSize);
        Socket socket = parameters.createSocket();
        socket.setKeepAlive(keepAlive);
        // SO_LINGER is set only for a linger of 0 or more; a negative value keeps the socket
        // default.
        if (linger >= 0) {
            socket.setSoLinger(true, linger);
        }
        return socket;
    }

    private void setType(boolean ascii) throws FtpException {
        char type = ascii ? 'A' : 'I';
        if (type != currentType) {
            issueCommandCheck("TYPE " + type);
            currentType = type;
        }
    }

    private void setMode() throws FtpException {
        // MODE Z with compression, S otherwise; connect records S, so nothing is sent while
        // compression stays off.
        char mode = compression ? 'Z' : 'S';
        if (mode != currentMode) {
            issueCommandCheck("MODE " + mode);
            currentMode = mode;
        }
    }

    /**
     * Sends TYPE and MODE as the settings require for a file.
     *
     * @return <code>true</code> for an ASCII transfer.
     */
    private boolean prepareTransfer(String remoteFile) throws FtpException {
        // autoMode forces AUTO whatever transferMode holds. In AUTO the name decides: notes.txt
        // maps to text/plain and goes ASCII, photo.gif maps to an image type and goes binary, and
        // an unknown extension or a null name stays binary.
        int mode = autoMode ? Ftp.AUTO : transferMode;
        boolean ascii = mode == Ftp.ASCII;
        if (mode == Ftp.AUTO && remoteFile != null) {
            String type = URLConnection.guessContentTypeFromName(remoteFile);
            ascii = type != null && type.startsWith("text/");
        }
        setType(ascii);
        setMode();
        return ascii;
    }

    private void restart(long startPos) throws FtpException {
        // Offsets of 0 or less send no REST; otherwise the server must answer 350.
        if (startPos > 0) {
            String reply = execute("REST " + startPos);
            if (responseCode != 350) {
                throw new FtpException(reply);
            }
        }
    }

    /**
     * Opens the data connection of a command (PASV/EPSV or PORT/EPRT),
     * sends the command, after REST when it starts at an offset, and reads
     * its opening reply.
     */
    private FtpConnection openDataConnection(String command, long startPos) throws FtpException {
        FtpConnection connection;
        if (passive) {
            String dataHost = natAddress;
            int dataPort;
            // EPSV is used when set, or with autoDetectIpv6 when the control connection runs over
            // IPv6.
            boolean extended = useEPSV || autoDetectIpv6 && controlSocket.getInetAddress() instanceof Inet6Address;
            String reply = issueCommandCheck(extended ? "EPSV" : "PASV");
            int open = reply.indexOf('(');
            int close = reply.lastIndexOf(')');
            if (open < 0 || close < open) {
                throw new FtpException(reply);
            }
            try {
                if (extended) {
                    String field = reply.substring(open + 1, close);
                    // The first character of the EPSV field is its delimiter and empty fields are
                    // skipped, so (|||6446|) gives port 6446.
                    StringTokenizer fields = new StringTokenizer(field, field.substring(0, 1));
                    dataPort = Integer.parseInt(fields.nextToken());
                } else {
                    // PASV gives six numbers h1,h2,h3,h4,p1,p2; the port is p1*256+p2, so 19,137
                    // gives 5001.
                    StringTokenizer fields = new StringTokenizer(reply.substring(open + 1, close), ",");
                    String address = fields.nextToken() + "." + fields.nextToken() + "." + fields.nextToken() + "."
                            + fields.nextToken();
                    dataPort = Integer.parseInt(fields.nextToken().trim()) * 256 + Integer.parseInt(fields.nextToken().trim());
                    if (dataHost == null) {
                        dataHost = address.trim();
                    }
                }
            } catch (RuntimeException e) {
                // Missing or non-numeric fields raise a runtime exception, reported along with the
                // reply.
                throw new FtpException(reply, e);
            }
            if (dataHost == null) {
                // EPSV names no host, so without a NAT address the control connection's peer is
                // used.
                dataHost = controlSocket.getInetAddress().getHostAddress();
            }
            // REST precedes the command, so the transfer it opens resumes at the offset.
            restart(startPos);
            if (!connectBeforeCommand) {
                sendCommand(command);
            }
            try {
                connection = new FtpConnection(openSocket(dataHost, dataPort), compression);
            } catch (IOException e) {
                // The command was already sent, so its reply is read to keep replies paired with
                // commands before failing.
                if (!connectBeforeCommand) {
                    receiveReply();
                }
                throw new FtpException(e.getMessage(), e);
            }
            if (connectBeforeCommand) {
                sendCommand(command);
            }
        } else {
            // Active order: PORT or EPRT while listening, then REST, then the command; the server
            // connects back.
            ServerSocket server = listen();
            connection = new FtpConnection(server, compression);
            try {
                restart(startPos);
            } catch (FtpException e) {
                connection.close();
                throw e;
            }
            sendCommand(command);
        }
        receiveReply();
        // The opening reply must be 1xx; a 2xx or higher, such as a 550 for a missing file, means
        // no data will flow, and the connection is closed.
        if (responseCode >= 200) {
            connection.close();
            throw new FtpException(lastReply);
        }
        return connection;
    }

    /**
     * Opens the local socket of an active data connection on a port of the
     * data-port range and tells the server (PORT or EPRT).
     */
    private ServerSocket listen() throws FtpException {
        ServerSocket server = null;
        IOException failure = null;
        // Ports from the start up to the larger of start and end are tried in turn with a backlog
        // of 1; the first that binds wins, and if none does the last error is reported.
        for (int p = dataPortStart; server == null && p <= Math.max(dataPortStart, dataPortEnd); p++) {
            try {
                server = ServerSocketUtil.createServerSocket(p, 1);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (server == null) {
            throw new FtpException(failure.getMessage(), failure);
        }
        try {
            // Waits for the server's connection are bounded by the timeout.
            server.setSoTimeout(timeout);
            // A configured portAddress is resolved; otherwise the local address of the control
            // socket is announced.
            String address = portAddress != null ? resolve(portAddress)
                    : controlSocket.getLocalAddress().getHostAddress();
            int localPort = server.getLocalPort();
            // A colon marks IPv6, which always takes the EPRT form with family 2; PORT sends the
            // address with dots turned to commas and port 5001 as ,19,137.
            boolean ipv6 = address.indexOf(':') >= 0;
            String data = useEPRT || ipv6
                    ? "|" + (ipv6 ? 2 : 1) + "|" + address + "|" + localPort + "|"
                    : address.replace('.', ',') + "," + (localPort >> 8) + "," + (localPort & 255);
            FtpBaseImplementation$ActiveModeData active = new FtpBaseImplementation$ActiveModeData(this, address, data);
            // ActiveModeData makes the final choice between EPRT and PORT and supplies the
            // argument.
            issueCommandCheck((active.isEPRTRequired() ? "EPRT " : "PORT ") + active.getCommandData());
            return server;
        } catch (IOException e) {
            // The server socket is closed on any failure so its port is released.
            IoUtils.closeQuietly(server);
            throw new FtpException(e.getMessage(), e);
        } catch (FtpException e) {
            IoUtils.closeQuietly(server);
            throw e;
        }
    }

    /**
     * Resolves the address sent in PORT commands, waiting at most the
     * timeout.
     */
    private String resolve(String address) throws FtpException {
        FtpBaseImplementation$AsyncReverseDNSLookup lookup = new FtpBaseImplementation$AsyncReverseDNSLookup(this, address);
        // The lookup runs on its own thread and is given up after the timeout; a timeout of 0
        // makes join wait without limit.
        lookup.start();
        try {
            lookup.join(timeout);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the lookup is then judged only by whether it
            // finished.
            Thread.currentThread().interrupt();
        }
        if (!FtpBaseImplementation$AsyncReverseDNSLookup.isResolved(lookup)) {
            throw new FtpException("Cannot resolve " + address);
        }
        return FtpBaseImplementation$AsyncReverseDNSLookup.getHostname(lookup);
    }

    /**
     * Reads the text a listing command sends over its data connection.
     */
    private String list(String command) throws FtpException {
        // Only MODE is synced; a listing runs in whatever TYPE the last transfer left.
        setMode();
        FtpConnection connection = openDataConnection(command, 0);
        String text;
        try {
            text = IoUtils.readAllText(getInputStreamReader(connection.getInputStream()));
        } catch (IOException e) {
            connection.close();
            // The server's reply to the broken listing is still read, keeping control replies in
            // step.
            receiveReply();
            throw new FtpException(e.getMessage(), e);
        }
        connection.close();
        readResponse();
        return text;
    }

    /**
     * Copies a file over an open data connection, firing a progress event
     * for each block, then closes the connection and reads the final reply.
     * In ASCII mode line ends are sent as CRLF and stored as the local line
     * separator, and the text is converted between the disk and the wire
     * encoding.
     *
     * @param source the local data of an upload, <code>null</code> for a download.
     * @param target the local stream of a download, <code>null</code> for an upload.
     * @return the number of bytes (in ASCII mode characters) copied.
     */
    private long transfer(FtpConnection connection, InputStream source, OutputStream target, boolean ascii,
                          String name, long offset, long total) throws FtpException {
        boolean upload = source != null;
        int direction = upload ? FtpProgressEvent.UPLOAD : FtpProgressEvent.DOWNLOAD;
        long count = 0;
        try {
            if (ascii) {
                // The disk side uses encodingDisk, while the connection side uses the same reader
                // and writer factories as the control connection.
                Reader in = upload ? diskReader(source) : getInputStreamReader(connection.getInputStream());
                Writer out = upload ? getOutputStreamWriter(connection.getOutputStream()) : diskWriter(target);
                char[] buffer = new char[blockSize];
                String separator = System.getProperty("line.separator");
                // Whether the previous character was CR, carried across buffer boundaries.
                boolean cr = false;
                int read;
                while (!interrupted && (read = in.read(buffer)) != -1) {
                    for (int i = 0; i < read; i++) {
                        char c = buffer[i];
                        if (upload) {
                            // Upload: a LF without a preceding CR gets one, so a\nb goes out as
                            // a\r\nb while a\r\nb passes unchanged.
                            if (c == '\n' && !cr) {
                                out.write('\r');
                            }
                            out.write(c);
                        } else if (cr && c == '\n') {
                            out.write(separator);
                        } else {
                            if (cr) {
                                out.write('\r');
                            }
                            if (c != '\r') {
                                out.write(c);
                            }
                        }
                        cr = c == '\r';
                    }
                    // Counts characters read, before line-end conversion, so it can differ from
                    // the bytes on the wire.
                    count += read;
                    progress(direction, name, offset + count, read, total);
                }
                // A CR ending the download is written out, since no LF will follow it.
                if (cr && !upload) {
                    out.write('\r');
                }
                out.flush();
                // Closing the data writer ends the upload; a download target is only flushed.
                if (upload) {
                    out.close();
                }
            } else {
                InputStream in = upload ? source : connection.getInputStream();
                OutputStream out = upload ? connection.getOutputStream() : target;
                byte[] buffer = new byte[blockSize];
                int read;
                while (!interrupted && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    progress(direction, name, offset + count, read, total);
                }
                out.flush();
                if (upload) {
                    out.close();
                }
            }
        } catch (IOException e) {
            connection.close();
            receiveReply();
            throw new FtpException(e.getMessage(), e);
        }
        connection.close();
        // After an interruption the final reply is read unchecked, so a negative reply does not
        // throw; otherwise a 4xx or 5xx fails.
        if (interrupted) {
            receiveReply();
        } else {
            readResponse();
        }
        return count;
    }

    private void progress(int direction, String name, long bytes, long read, long total) {
        // Events name targetFile when one is set, else the remote name; bytes is the position
        // including the start offset.
        if (hasListeners()) {
            fireEvent(new FtpProgressEvent(this, targetFile != null ? targetFile : name, targetPath, direction, bytes,
                    read, total));
        }
    }

    private Reader diskReader(InputStream input) throws IOException {
        // A null or empty encodingDisk uses the platform default charset.
        return encodingDisk == null || encodingDisk.length() == 0 ? new InputStreamReader(input)
                : new InputStreamReader(input, encodingDisk);
    }

    private Writer diskWriter(OutputStream output) throws IOException {
        return encodingDisk == null || encodingDisk.length() == 0 ? new OutputStreamWriter(output)
                : new OutputStreamWriter(output, encodingDisk);
    }
}
