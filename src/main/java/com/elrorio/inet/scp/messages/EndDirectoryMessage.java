package com.elrorio.inet.scp.messages;

/**
 * End of the current directory: <code>E</code>.
 */
public class EndDirectoryMessage extends Message
{

    /**
     * The directory end is the single letter and a line end; it carries no fields.
     */
    @Override
    public String format()
    {
        return "E\n";
    }
}
