/*
 * Shared base for file-copy operations run over an ScpConnection. Subclasses implement execute and
 * use these helpers to write an OK status, read and check a status, send a fatal error, copy a
 * stream of known length with progress callbacks, and read a time message to get a modification
 * date. A listener and a buffer size are fixed at construction, with the size held to at least 1.
 * The default modes and message texts are built once in the static block.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.FatalErrorMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.OkMessage;
import com.elrorio.inet.scp.messages.TimeMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public abstract class AbstractOperation
{

    /**
     * Mode texts for files and for directories, built in the static block.
     */
    protected static final String DEFAULT_FILE_MODE;
    protected static final String DEFAULT_DIRECTORY_MODE;
    protected final Logger logger;
    /**
     * Receives the start, progress and completion callbacks from transfer. It is non-null after
     * construction.
     */
    protected OperationListener listener;
    /**
     * Length of the buffer that transfer allocates on each call. It must be at least 1, because a
     * zero-length buffer makes every read request 0 bytes, so transferred never grows toward
     * length.
     */
    protected int bufferSize;

    protected AbstractOperation(OperationListener aListener, int aBufferSize)
    {
        Checks.checkNotNull(aListener);
        listener = aListener;
        // checkMinimum enforces a lower bound of 1, and STRINGS[1] is the text handed to it with
        // the value.
        Checks.checkMinimum(aBufferSize, 0x1L, STRINGS[1]);
        bufferSize = aBufferSize;
        logger = Logger.getLogger(STRINGS[2]);
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int aBufferSize)
    {
        // The same bound as the constructor. A new size takes effect on the next transfer call,
        // since the buffer is allocated per call.
        Checks.checkMinimum(aBufferSize, 0x1L, STRINGS[1]);
        bufferSize = aBufferSize;
    }

    public abstract void execute(ScpConnection connection)
        throws IOException;

    protected void close(ScpConnection connection)
    {
        // When parseFlag is false, a null connection is skipped rather than closed.
        if(CommandLine.parseFlag || connection != null)
            connection.close();
    }

    protected void writeStatus(ScpConnection connection)
        throws IOException
    {
        connection.write(new OkMessage());
    }

    protected void readStatus(ScpConnection connection)
        throws IOException
    {
        // Reads exactly one message and lets assertNoErrors decide whether it signals a failure.
        connection.assertNoErrors(connection.read());
    }

    protected void writeError(ScpConnection connection, Throwable e)
    {
        try
        {
            // Uses the throwable's message, falling back to toString when the message is null, as
            // with an exception created without one.
            String message = !CommandLine.parseFlag && e.getMessage() != null ? e.getMessage() : e.toString();
            connection.write(new FatalErrorMessage(message));
        }
        catch(Exception inner)
        {
            // Any failure while sending the error is swallowed, so the caller's own error handling
            // still proceeds.
            return;
        }
    }

    /**
     * Copies exactly length bytes from stream to out, calling onTransferStarted before the first
     * read and onTransferCompleted after the flush. A length of 0 goes straight to flush and
     * completion. If the stream ends early, an EOFException is thrown and completion is never
     * reported.
     */
    protected void transfer(InputStream stream, OutputStream out, long length, File file)
        throws Exception
    {
        boolean flag = CommandLine.parseFlag;
        byte buffer[] = new byte[bufferSize];
        // Each read asks for the smaller of the buffer size and the bytes still due. For example,
        // a buffer of 4096 and a length of 10000 give requests of 4096, 4096 and then 1808.
        long chunk = Math.min(buffer.length, length);
        long transferred = 0L;
        listener.onTransferStarted(file);
        do
        {
            if(transferred < length)
            {
                if(flag)
                    break;
                int read = stream.read(buffer, 0, (int)chunk);
                if(!eof(read))
                {
                    out.write(buffer, 0, read);
                    transferred += read;
                    // Reports the running total against the full length, for example 4096 of 10000
                    // after the first full read.
                    listener.onTransferProgress(file, transferred, length);
                    // Recomputed after every read, so the last request never reaches past length
                    // even when a read returns fewer bytes than asked.
                    chunk = Math.min(buffer.length, length - transferred);
                    continue;
                }
                throw new EOFException();
            }
            out.flush();
            break;
        } while(true);
        listener.onTransferCompleted(file, length);
    }

    /**
     * True when read returned -1, the stream-end marker. It maps -1 to 1 and anything else to 0,
     * then tests the low bit.
     */
    protected boolean eof(int count)
    {
        int value = count;
        if(!CommandLine.parseFlag)
            value = value == -1 ? 1 : 0;
        return (value & 1) != 0;
    }

    protected Long getModificationDate(ScpConnection connection)
        throws IOException
    {
        try
        {
            // Expects the next message to be a time message, acknowledges it with OK, and returns
            // its modification date. Any failure, including the wrong message type, is converted
            // through IoUtils.toIOException.
            Message message = connection.read();
            assertTimeMessage(message);
            // The OK is written only after the type check passes, so a message of the wrong type
            // is never acknowledged.
            writeStatus(connection);
            return ((TimeMessage)message).modificationDate;
        }
        catch(Exception ex)
        {
            throw IoUtils.toIOException(ex);
        }
    }

    protected void assertTimeMessage(Message message)
        throws IOException
    {
        // The error text is STRINGS[0] followed by the message's string form. String.valueOf gives
        // "null" for a null message.
        if(!(message instanceof TimeMessage))
            throw new IOException(STRINGS[0].concat(String.valueOf(message)));
        else
            return;
    }

    /**
     * Three texts, indexed by use: [0] is the prefix of the wrong-message error, [1] is the name
     * given to the buffer-size check, and [2] is the logger name.
     */
    private static final String[] STRINGS;

    /**
     * Every constant is made the same way. Each character of a source string is XORed with a key
     * picked by its index mod 5 from a fixed cycle of five, so indexes 0 and 5 share a key, and
     * the result is interned.
     */
    static 
    {
        String fileModeSource = "";
        char fileModeChars[] = fileModeSource.toCharArray();
        int fileModeLength = fileModeChars.length;
        for(int index = 0; fileModeLength > index; index++)
        {
            char ch = fileModeChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = 'g';
                break;

            case 1: // '\001'
                key = '5';
                break;

            case 2: // '\002'
                key = 'e';
                break;

            case 3: // '\003'
                key = '\024';
                break;

            default:
                key = 'm';
                break;
            }
            fileModeChars[index] = (char)(ch ^ key);
        }

        DEFAULT_FILE_MODE = (new String(fileModeChars)).intern();
        String directoryModeSource = "";
        char directoryModeChars[] = directoryModeSource.toCharArray();
        int directoryModeLength = directoryModeChars.length;
        for(int index = 0; directoryModeLength > index; index++)
        {
            char ch = directoryModeChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = 'g';
                break;

            case 1: // '\001'
                key = '5';
                break;

            case 2: // '\002'
                key = 'e';
                break;

            case 3: // '\003'
                key = '\024';
                break;

            default:
                key = 'm';
                break;
            }
            directoryModeChars[index] = (char)(ch ^ key);
        }

        DEFAULT_DIRECTORY_MODE = (new String(directoryModeChars)).intern();
        String strings[] = new String[3];
        String prefixSource = "";
        char prefixChars[] = prefixSource.toCharArray();
        int prefixLength = prefixChars.length;
        for(int index = 0; prefixLength > index; index++)
        {
            char ch = prefixChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = 'g';
                break;

            case 1: // '\001'
                key = '5';
                break;

            case 2: // '\002'
                key = 'e';
                break;

            case 3: // '\003'
                key = '\024';
                break;

            default:
                key = 'm';
                break;
            }
            prefixChars[index] = (char)(ch ^ key);
        }

        strings[0] = (new String(prefixChars)).intern();
        String bufferSizeSource = "";
        char bufferSizeChars[] = bufferSizeSource.toCharArray();
        int bufferSizeLength = bufferSizeChars.length;
        for(int index = 0; bufferSizeLength > index; index++)
        {
            char ch = bufferSizeChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = 'g';
                break;

            case 1: // '\001'
                key = '5';
                break;

            case 2: // '\002'
                key = 'e';
                break;

            case 3: // '\003'
                key = '\024';
                break;

            default:
                key = 'm';
                break;
            }
            bufferSizeChars[index] = (char)(ch ^ key);
        }

        strings[1] = (new String(bufferSizeChars)).intern();
        String loggerSource = "";
        char loggerChars[] = loggerSource.toCharArray();
        int loggerLength = loggerChars.length;
        for(int index = 0; loggerLength > index; index++)
        {
            char ch = loggerChars[index];
            char key;
            switch(index % 5)
            {
            case 0: // '\0'
                key = 'g';
                break;

            case 1: // '\001'
                key = '5';
                break;

            case 2: // '\002'
                key = 'e';
                break;

            case 3: // '\003'
                key = '\024';
                break;

            default:
                key = 'm';
                break;
            }
            loggerChars[index] = (char)(ch ^ key);
        }

        strings[2] = (new String(loggerChars)).intern();
        STRINGS = strings;
    }
}
