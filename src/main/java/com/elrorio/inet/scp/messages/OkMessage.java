package com.elrorio.inet.scp.messages;

/**
 * Acknowledgement: a single zero byte.
 */
public class OkMessage extends Message
{

    @Override
    public String format()
    {
        // The acknowledgement has no line end; the peer reads exactly one byte.
        return "\0";
    }
}
