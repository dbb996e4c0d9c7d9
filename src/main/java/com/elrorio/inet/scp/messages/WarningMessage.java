package com.elrorio.inet.scp.messages;

/**
 * Warning: code 1 and a line of text.
 */
public class WarningMessage extends Message
{

    public final String message;

    public WarningMessage(String aMessage)
    {
        message = aMessage;
    }

    @Override
    public String format()
    {
        // The code byte 1 comes first; the line end closes the message.
        return "\1" + message + '\n';
    }
}
