package com.elrorio.inet.scp.messages;

/**
 * Fatal error: code 2 and a line of text.
 */
public class FatalErrorMessage extends Message
{

    public final String message;

    public FatalErrorMessage(String aMessage)
    {
        message = aMessage;
    }

    @Override
    public String format()
    {
        // Line ends in the text become spaces, because the receiver reads the message only up to
        // the first line end.
        return "\2" + message.replace('\n', ' ') + '\n';
    }
}
