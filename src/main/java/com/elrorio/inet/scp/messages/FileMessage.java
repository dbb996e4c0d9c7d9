/*
 * Models the SCP file header line. parse splits the text after the code into mode, length and
 * name. format rebuilds the line with the C code and a newline.
 */
package com.elrorio.inet.scp.messages;

import java.io.IOException;

/**
 * Start of a file: <code>C&lt;mode&gt; &lt;length&gt; &lt;name&gt;</code>; the file data follows.
 */
public class FileMessage extends Message
{

    public final String mode;
    public final long length;
    public final String name;

    public FileMessage(String aMode, long aLength, String aName)
    {
        mode = aMode;
        length = aLength;
        name = aName;
    }

    /**
     * Expects the text without its leading C. split keeps the rest of the line in the last field,
     * so "0644 12 my file" gives mode 0644, length 12 and name "my file". A non-numeric length
     * becomes an IOException.
     */
    public static FileMessage parse(String line)
        throws IOException
    {
        String[] fields = split(line, 3);
        try
        {
            return new FileMessage(fields[0], Long.parseLong(fields[1]), fields[2]);
        }
        catch(NumberFormatException e)
        {
            throw new IOException("Bad file message: " + line, e);
        }
    }

    @Override
    public String format()
    {
        return "C" + mode + ' ' + length + ' ' + name + '\n';
    }
}
