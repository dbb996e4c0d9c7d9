package com.elrorio.inet.scp;

import com.elrorio.inet.scp.messages.DirectoryMessage;
import com.elrorio.inet.scp.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.messages.FatalErrorMessage;
import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.OkMessage;
import com.elrorio.inet.scp.messages.TimeMessage;
import com.elrorio.inet.scp.messages.WarningMessage;
import com.elrorio.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The streams of a remote <code>scp</code> command, read and written as
 * SCP control messages. File data is read from {@link #getInputStream()}.
 */
public class ScpConnection
{

    private final InputStream input;
    private final OutputStream output;

    /**
     * @param anInput output of the remote command
     * @param anOutput input of the remote command
     */
    public ScpConnection(InputStream anInput, OutputStream anOutput)
    {
        input = new BufferedInputStream(anInput);
        output = anOutput;
    }

    /**
     * Reads one message: a single zero byte, or a code byte and one line.
     */
    public Message read()
        throws IOException
    {
        int code = input.read();
        if(code == -1)
            throw new EOFException();
        if(code == 0)
            return new OkMessage();
        String line = readLine();
        switch(code)
        {
        case 1:
            return new WarningMessage(line);

        case 2:
            return new FatalErrorMessage(line);

        case 'T':
            return TimeMessage.parse(line);

        case 'C':
            return FileMessage.parse(line);

        case 'D':
            return DirectoryMessage.parse(line);

        case 'E':
            return new EndDirectoryMessage();

        default:
            throw new IOException("Unknown message: " + (char)code + line);
        }
    }

    private String readLine()
        throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while((c = input.read()) != '\n')
        {
            if(c == -1)
                throw new EOFException();
            line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public void write(Message message)
        throws IOException
    {
        output.write(message.format().getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Throws if the message is a warning or an error.
     */
    public void assertNoErrors(Message message)
        throws IOException
    {
        if(message instanceof WarningMessage || message instanceof FatalErrorMessage)
            throw new IOException(message.toString());
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public void close()
    {
        IoUtils.closeQuietly(output);
        IoUtils.closeQuietly(input);
    }
}
