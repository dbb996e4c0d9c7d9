/*
 * Pulls a remote directory tree over an SCP connection into a local directory, recursing through
 * every nested entry. execute sends an opening status, then readEntry reads one message, takes in
 * an optional preceding time message, and hands off to readFile or readDirectory. readDirectory
 * recurses through readDirectoryEntries until an end-of-directory message makes readEntry return
 * null. Each received message is answered with a status write, so reads and writes must alternate
 * in exactly this order. Failures are reported to the remote side with writeError and rethrown as
 * IOException, while the connector overload builds a read-recursive command line, connects, and
 * closes the connection in a finally block.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.DirectoryMessage;
import com.elrorio.inet.scp.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.messages.FatalErrorMessage;
import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.TimeMessage;
import com.elrorio.inet.scp.messages.WarningMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads a remote directory recursively into a local directory. Existing files with the same
 * name are overwritten.
 */
public class ReadDirectoryOperation extends AbstractOperation {

    private String sourcePath;
    private File targetDirectory;
    private boolean preserveFileAttributes;
    /**
     * Labels used by toString and checkMessage, filled once by the static block below.
     */
    private static final String[] STRINGS;

    // Text is stored XOR-encoded and decoded when the class is loaded.
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key repeats every five characters, chosen by the character's position modulo
                // five.
                switch (position % 5) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 30;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public ReadDirectoryOperation(String sourcePath, File targetDirectory, boolean preserveFileAttributes,
                                  OperationListener listener, int bufferSize) {
        super(listener, bufferSize);
        Checks.requireNonNull(sourcePath);
        this.sourcePath = sourcePath;
        Checks.requireNonNull(targetDirectory);
        this.targetDirectory = targetDirectory;
        this.preserveFileAttributes = preserveFileAttributes;
    }

    @Override
    public void execute(ScpConnection connection) throws IOException {
        // The opening status tells the remote side to start sending the first entry.
        writeStatus(connection);
        try {
            // One call handles the top-level entry, and for a directory it recurses through
            // everything beneath it.
            readEntry(connection, targetDirectory);
        } catch (Exception e) {
            // The remote side is told of the failure before the exception leaves this method.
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
            // Runs even when connect threw, in which case connection is still null.
            close(connection);
        }
    }

    @Override
    public String toString() {
        return STRINGS[3] + sourcePath + '\'' +
                STRINGS[1] + targetDirectory +
                STRINGS[0] + preserveFileAttributes +
                STRINGS[2] + super.toString();
    }

    private ScpConnection connect(ClientConnector connector) throws Exception {
        CommandLine commandLine = buildCommandLine();
        return connector.connect(commandLine);
    }

    private CommandLine buildCommandLine() {
        // When attributes are not preserved, a null is passed in place of that option.
        return new CommandLine(sourcePath,
                CommandOption.list(
                        CommandOption.READ,
                        CommandOption.RECURSIVE,
                        preserveFileAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null));
    }

    private File readEntry(ScpConnection connection, File directory) throws Exception {
        Message message = connection.read();
        // A time message is only taken in when preserving, and its date is kept until the entry
        // itself has been written.
        Long modTime = preserveFileAttributes && message instanceof TimeMessage ? ((TimeMessage) message).modificationDate : null;
        if (modTime != null) {
            // The time message is acknowledged before the entry message that follows it is read.
            writeStatus(connection);
            message = connection.read();
        }
        checkMessage(message);
        boolean end = isEndOfDirectory(message);
        // A null result marks end of directory and stops the loop in readDirectoryEntries; for
        // entries file, file, end the calls return the two files, then null.
        File file = end ? null : (isFileMessage(message) ? readFile(connection, (FileMessage) message, directory) : readDirectory(connection, (DirectoryMessage) message, directory));
        if (file != null && modTime != null) {
            // Set only after the content or the whole subtree has been written, so later writes
            // into it do not replace this time.
            file.setLastModified(modTime);
        }
        return file;
    }

    private File readFile(ScpConnection connection, FileMessage message, File targetDirectory) throws Exception {
        File targetFile = resolveEntry(targetDirectory, message.name);
        // Opened before the status write, so a target that cannot be opened fails before the
        // status asking for the data is sent.
        FileOutputStream fs = new FileOutputStream(targetFile);
        writeStatus(connection);
        try {
            // Reads exactly message.length bytes from the connection's stream into the file.
            transfer(connection.getInputStream(), fs, message.length, targetFile);
            // After the data, the remote status is read and then answered.
            exchangeStatus(connection);
        } finally {
            // Closes the file whether the transfer succeeded or threw.
            IoUtils.closeQuietly(fs);
        }
        return targetFile;
    }

    private void checkMessage(Message message) throws IOException {
        // Warnings are treated as failures just like fatal errors.
        if (message instanceof WarningMessage || message instanceof FatalErrorMessage) {
            throw new IOException(STRINGS[4] + message);
        }
    }

    private boolean isEndOfDirectory(Message message) {
        return message instanceof EndDirectoryMessage;
    }

    private boolean isFileMessage(Message message) {
        return message instanceof FileMessage;
    }

    private File readDirectory(ScpConnection connection, DirectoryMessage directoryMessage, File destinationDirectory) throws Exception {
        File directory = resolveEntry(destinationDirectory, directoryMessage.name);
        // Creates missing parents too, and an existing directory is reused as is.
        directory.mkdirs();
        listener.onDirectoryCreated(directory);
        writeStatus(connection);
        readDirectoryEntries(connection, directory);
        // Acknowledges the end-of-directory message once all children have been read.
        acknowledge(connection);
        return directory;
    }

    private static File resolveEntry(File directory, String name) throws IOException {
        // Rejects names that would leave or nest under the directory: "../x" or "a/b" throw, while
        // "a.txt" resolves to a child of directory.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("Invalid entry name: " + name);
        }
        return new File(directory, name);
    }

    /**
     * Reads entries into directory until readEntry returns null for the end-of-directory message.
     */
    private void readDirectoryEntries(ScpConnection connection, File directory) throws Exception {
        while (readEntry(connection, directory) != null) ;
    }

    private void acknowledge(ScpConnection connection) throws IOException {
        writeStatus(connection);
    }

    /**
     * Order matters: the remote status is read first, then this side's status is written.
     */
    private void exchangeStatus(ScpConnection connection) throws IOException {
        readStatus(connection);
        writeStatus(connection);
    }

}
