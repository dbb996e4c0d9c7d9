package com.elrorio.inet.ftps;

/**
 * One reply of an FTP server: the three digit code and the whole text (all lines of a
 * multi-line reply, joined by line feeds).
 */
public class FtpsReply
{
    /**
     * Not checked: any int is kept, so a code outside 100 to 999 passes through unchanged.
     */
    private final int code;
    private final String text;

    public FtpsReply(int code, String text)
    {
        this.code = code;
        // Kept as given, with no check that it starts with the code.
        this.text = text;
    }

    /**
     * @return the reply code, e.g. 331.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * @return the reply text, starting with the code.
     */
    public String getText()
    {
        return text;
    }
}
