/*
 * Fetches one remote file over SCP and copies exactly its announced length into a caller-supplied
 * output stream. execute clears the stored date, writes the opening status, reads a time message
 * into sourceModificationDate when preserving attributes, then reads and acknowledges the file
 * header. After that it transfers the bytes and swaps final statuses. The date stays readable
 * through getSourceModificationDate after execute and is null when attributes are not preserved.
 * The connector overload builds a read command line, connects, executes and closes the connection
 * in a finally block.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads a single remote file into an output stream.
 */
public class ReadFileOperation extends AbstractOperation {

    protected String sourcePath;
    protected OutputStream destination;
    protected boolean preserveFileAttributes;
    /**
     * Null before execute and whenever attributes are not preserved.
     */
    protected Long sourceModificationDate;
    private static final String[] STRINGS;

    // Text is stored XOR-encoded and decoded when the class is loaded.
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 99;
                        break;
                    case 3:
                        key = 51;
                        break;
                    default:
                        key = 79;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public ReadFileOperation(String sourcePath, OutputStream destination,
                             boolean preserveFileAttributes, OperationListener listener, int bufferSize) {
        super(listener, bufferSize);
        Checks.requireNonNull(destination);
        this.destination = destination;
        Checks.requireNonNull(sourcePath);
        this.sourcePath = sourcePath;
        this.preserveFileAttributes = preserveFileAttributes;
    }

    /**
     * Meaningful only after execute has run on this instance.
     */
    public Long getSourceModificationDate() {
        return sourceModificationDate;
    }

    @Override
    public void execute(ScpConnection connection) throws IOException {
        // Cleared first so a reused instance never reports the date of an earlier run.
        clearModificationDate();
        writeStatus(connection);
        // Only reads a time message when preserving attributes; otherwise the next message is
        // expected to be the file header.
        readModificationDate(connection);
        FileMessage message = readFileMessage(connection);
        try {
            // The destination stream is written to but not closed here, so closing it stays with
            // the caller.
            transferFile(connection, message);
            // After the data, the remote status is read and then answered.
            exchangeStatus(connection);
        } catch (Exception e) {
            writeError(connection, e);
            throw IoUtils.toIOException(e);
        }
    }

    public void execute(ClientConnector connector) throws IOException {
        ScpConnection connection = null;
        try {
            connection = connect(connector);
            execute(connection);
        } catch (Exception e) {
            throw IoUtils.toIOException(e);
        } finally {
            close(connection);
        }
    }

    @Override
    public String toString() {
        // Built from the labels in STRINGS, the source path, destination, flag, date and the base
        // class text.
        return STRINGS[4] + sourcePath + '\'' +
                STRINGS[0] + destination +
                STRINGS[2] + preserveFileAttributes +
                STRINGS[3] + sourceModificationDate +
                STRINGS[1] + super.toString();
    }

    private ScpConnection connect(ClientConnector connector) throws Exception {
        CommandLine commandLine = buildCommandLine();
        return connector.connect(commandLine);
    }

    private CommandLine buildCommandLine() {
        // When attributes are not preserved, a null is passed in place of that option.
        return new CommandLine(sourcePath, CommandOption.list(
                CommandOption.READ,
                preserveFileAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null));
    }

    private void clearModificationDate() {
        sourceModificationDate = null;
    }

    private void readModificationDate(ScpConnection connection) throws IOException {
        if (preserveFileAttributes) {
            sourceModificationDate = getModificationDate(connection);
        }
    }

    private FileMessage readFileMessage(ScpConnection connection) throws IOException {
        try {
            Message message = connection.read();
            // Anything other than a file message, including warnings or errors, is rejected before
            // any status is sent.
            checkFileMessage(message);
            // The acknowledgement tells the remote side to start sending the file's bytes.
            writeStatus(connection);
            return (FileMessage) message;
        } catch (Exception e) {
            // Exceptions from read are rethrown as IOException.
            throw IoUtils.toIOException(e);
        }
    }

    private void checkFileMessage(Message message) throws IOException {
        if (!(message instanceof FileMessage)) {
            throw new IOException(STRINGS[5] + message);
        }
    }

    private void exchangeStatus(ScpConnection connection) throws IOException {
        readStatus(connection);
        writeStatus(connection);
    }

    private void transferFile(ScpConnection connection, FileMessage message) throws Exception {
        // Copies exactly message.length bytes, and null is passed where the directory reader
        // passes a target file.
        transfer(connection.getInputStream(), destination, message.length, null);
    }

}
