package com.elrorio.inet.scp.messages;

import java.io.IOException;

/**
 * Start of a directory: <code>D&lt;mode&gt; 0 &lt;name&gt;</code>.
 */
public class DirectoryMessage extends Message
{

    public final String mode;
    public final String name;

    public DirectoryMessage(String aMode, String aName)
    {
        mode = aMode;
        name = aName;
    }

    public static DirectoryMessage parse(String line)
        throws IOException
    {
        String[] fields = split(line, 3);
        return new DirectoryMessage(fields[0], fields[2]);
    }

    @Override
    public String format()
    {
        return "D" + mode + " 0 " + name + '\n';
    }
}
