package com.elrorio.inet.scp.messages;

import java.io.IOException;

/**
 * Times of the next file or directory: <code>T&lt;mtime&gt; 0 &lt;atime&gt; 0</code>,
 * in seconds on the wire.
 */
public class TimeMessage extends Message
{

    /**
     * Modification time in milliseconds.
     */
    public final long modificationDate;

    /**
     * Access time in milliseconds.
     */
    public final long accessDate;

    public TimeMessage(long aModificationDate, long anAccessDate)
    {
        modificationDate = aModificationDate;
        accessDate = anAccessDate;
    }

    /**
     * Fields 1 and 3 are the microsecond parts; they must be present but are ignored.
     */
    public static TimeMessage parse(String line)
        throws IOException
    {
        String[] fields = split(line, 4);
        try
        {
            // Seconds on the wire become milliseconds: "1700 0 1600 0" gives 1700000 and 1600000.
            return new TimeMessage(Long.parseLong(fields[0]) * 1000L, Long.parseLong(fields[2]) * 1000L);
        }
        catch(NumberFormatException e)
        {
            throw new IOException("Bad time message: " + line, e);
        }
    }

    @Override
    public String format()
    {
        // Division truncates, so 1999 ms goes out as 1 second and the milliseconds are lost on a
        // round trip.
        return "T" + modificationDate / 1000L + " 0 " + accessDate / 1000L + " 0\n";
    }
}
