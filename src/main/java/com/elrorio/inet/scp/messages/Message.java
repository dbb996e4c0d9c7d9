package com.elrorio.inet.scp.messages;

import java.io.IOException;

/**
 * SCP control message.
 */
public abstract class Message
{

    /**
     * Gives the message as it is sent: code and text, with its line end.
     */
    public abstract String format();

    @Override
    public String toString()
    {
        // trim drops the line end and also the leading code bytes 0, 1 and 2, which lie below the
        // space character; an OkMessage shows as its class name and a space.
        return getClass().getSimpleName() + ' ' + format().trim();
    }

    /**
     * Splits the text of a message into the given number of fields; the last
     * field takes the rest of the line.
     */
    protected static String[] split(String line, int count)
        throws IOException
    {
        // A positive limit keeps trailing empty fields, so "a b " with 3 gives three fields, the
        // last one empty.
        String[] fields = line.split(" ", count);
        if(fields.length != count)
            throw new IOException("Bad message: " + line);
        return fields;
    }
}
