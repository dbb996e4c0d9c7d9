package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class UnixParser implements FtpFileParser
{
    private static final String[] monthNames;

    public Enumeration parse(BufferedReader in)
            throws IOException
    {
        String line;
        FtpFile file;
        Vector files = new Vector();
        for (line = ""; (line = in.readLine()) != null; )
        {
            file = parseLine(line);
            if (file != null) files.addElement(file);
        }
        return files.elements();
    }

    public Date getDateTime(FtpFile ftpFile)
            throws ParseException
    {
        return getDateTime(ftpFile, null, null);
    }

    /**
     * Tries to construct a <code>Date</code> for the
     * <code>FtpFile</code> parameter using the supplied
     * values.  Some logic is provided to help figure out the
     * year of the <code>Date</code> also.
     *
     * @param ftpFile
     * @param zone
     * @param currLocale
     */
    public Date getDateTime(FtpFile ftpFile, TimeZone zone, Locale currLocale)
            throws ParseException
    {
        SimpleDateFormat formatter = null;
        Date date;
        try {
            if (currLocale != null) {
                formatter = new SimpleDateFormat(patterns[9], currLocale);
            } else {
                formatter = new SimpleDateFormat(patterns[9], Locale.US);
            }
            if (zone != null)
                formatter.setTimeZone(zone);
            date = formatter.parse(ftpFile.getDate() + " " + ftpFile.getTime());

            Calendar reference = new GregorianCalendar();
            Calendar specified = new GregorianCalendar();
            int year = reference.get(Calendar.YEAR);

            specified.setTime(date);
            specified.set(Calendar.YEAR, year);
            // fix date in Calendar specified
            date = fixFutureYear(specified.getTime(), specified, year);
        } catch (ParseException pe) {
            if (currLocale != null){
                formatter = new SimpleDateFormat(patterns[8], currLocale);
                if (zone != null) formatter.setTimeZone(zone);
                return formatter.parse(ftpFile.getDate() + " " + ftpFile.getTime());
            } else {
                formatter = new SimpleDateFormat(patterns[8], Locale.US);
                if (zone != null) formatter.setTimeZone(zone);
                return formatter.parse(ftpFile.getDate() + " " + ftpFile.getTime());
            }

        }

        return date;
    }

    /**
     * Attempts to calculate the correct year by comparing the
     * month of the <code>Date</code> parameter to the current month.
     * <p>
     * <p>If the month of the date parameter is greater than the
     * current month, then it's assumed to have the year prior
     * to the <code>year</code> parameter.</p>
     * <p>
     * <p>If the month is less than or equal to the current
     * month, then the date is returned unchanged.</p>
     *
     * @param date
     * @param year
     * @return The date with the resolved year
     */
    private Date resolveYear(Date date, int year)
    {
        // compare date with current month
        Calendar current = Calendar.getInstance();
        current.setTime(new Date());

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        if (dateCal.get(Calendar.MONTH) > current.get(Calendar.MONTH)) dateCal.set(Calendar.YEAR, year - 1);
        else return date;

        return dateCal.getTime();
    }

    /**
     * This method will make sure the year is set to either this year or
     * last year depending on the date parameter.
     *
     * @param date  The <code>Date</code> of the file in question
     * @param calen The <code>Calendar</code> representation of the date param
     * @param year  The year to use as the default year
     * @return The date to be used as the default
     */
    private Date fixFutureYear(Date date, Calendar calen, int year)
    {
        Calendar current = Calendar.getInstance();
        current.setTime(new Date());
        if (date.after(new Date())) {
            calen.set(Calendar.YEAR, year - 1);
            date = calen.getTime();
        }
        return date;
    }

    /**
     * This method is used to determine if the sixth token of the
     * line is a month token.
     */
    private boolean hasMonthToken(String line)
    {
        try {
            StringTokenizer tokenizer = new StringTokenizer(line);
        /*
         * skip the first five tokens ( 1 - 5 ).
         */
            String value = "";
            for (int count = 0; count < 5; count++) {
                value = tokenizer.nextToken();
            }
            /*
             * The token at this point could be the month.
             */
            value = tokenizer.nextToken();
            value = value.toLowerCase();
            int length = value.length();
            /*
             * Three is the first criteria for a candidate of the
             * month token.
             */
            boolean flag = false;
            if (length == 3) {
                /*
                 * This method will compare the argument with the
                 * month names of the configured locale.
                 */
                flag = isMonthName(value);
            }
            return flag;
        } catch (Exception e) {
            /*
             * Any exception encountered is assumed to mean
             * no month token
             */
            return false;
        }
    }

    /**
     * This method uses the month pattern and the configured locale
     * to create a <code>SimpleDateFormat</code>
     * which is used to format a <code>Calendar</code> representation
     * of each month in the year, starting with the first.
     * <p>
     * For each month, we compare it to the value having been
     * stored in the String argument.
     */
    private boolean isMonthName(String value)
    {
        java.util.Calendar currCalen = java.util.Calendar.getInstance();
        String patternPart = patterns[5];
        SimpleDateFormat formatter = new SimpleDateFormat(patternPart, locale);
        currCalen.set(Calendar.DAY_OF_MONTH, 1);
        for (int month = 0; month < UnixParser.monthsInYear; month++) {
            currCalen.set(Calendar.MONTH, month);
            String calMonth = formatter.format(currCalen.getTime());
            /*
             * Perform classic equality test.
             */
            if (value.equalsIgnoreCase(calMonth))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the line has at least 8 space separated tokens.
     *
     * @param line The string generated from server listing command
     * @return Whether the line has at least 8 tokens.
     */
    private boolean hasEnoughTokens(String line)
    {
        int max = 8;
        int actual = new StringTokenizer(line, " ", false).countTokens();
        return !(actual < max);
    }

    public FtpFile parseLine(String line)
    {
        try
        {
            if (!hasEnoughTokens(line))return null;
            StringReader in = new StringReader(line);
            String permission = readToken(in);
            readToken(in);
            String owner = readToken(in);
            String group = readToken(in);
            long size = readSize(in);
            UnixParserDate date = readDate(in);
            String name = readName(in, isSymbolicLink(permission));
            String linkTarget = readName(in, false);
            return new FtpFile(name, size, owner, group, permission, date.getFormattedDateAsString(), date.getFormattedDateAsString(patterns[3]), isDirectory(permission), isSymbolicLink(permission), linkTarget, 0, line, date.isYearSet());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private char skipWhitespace(StringReader in)
            throws Exception
    {
        int ch;
        for (; (ch = in.read()) != -1; )
        {
            if (!Character.isWhitespace((char) ch)) break;
        }
        return (char) ch;
    }

    private String readToken(StringReader in)
            throws Exception
    {
        StringBuffer tokenBuf = new StringBuffer();
        tokenBuf.append(skipWhitespace(in));
        int ch;
        for (; (ch = in.read()) != -1; )
        {
            if (Character.isWhitespace((char) ch)) break;
            tokenBuf.append((char) ch);
        }
        return tokenBuf.toString();
    }

    private long readSize(StringReader in)
            throws Exception
    {
        StringBuffer sizeBuf = new StringBuffer();
        sizeBuf.append(skipWhitespace(in));
        int ch;
        for (; (ch = in.read()) != -1; )
        {
            if (Character.isWhitespace((char) ch)) break;
            sizeBuf.append((char) ch);
        }
        if (ch == -1)
        {
            throw new Exception(patterns[4]);
        }
        return Long.parseLong(sizeBuf.toString());
    }

    private String readName(StringReader in, boolean isSymbolic)
            throws Exception
    {
        StringBuffer nameBuf = new StringBuffer();
        for (; ; )
        {
            int ch = in.read();
            if (ch == -1) break;
            if (isSymbolic)
            {
                int offset = nameBuf.lastIndexOf(patterns[2]);
                if (offset != -1 && offset == nameBuf.length() - 4) break;
            }
            nameBuf.append((char) ch);
        }
        return nameBuf.toString();
    }

    private UnixParserDate readDate(StringReader in)
            throws Exception
    {
        String month = readToken(in);
        String day = readToken(in);
        String timeOrYear = readToken(in);
        String format = null;
        boolean isYearSet = false;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, monthIndex(month));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        int colon = timeOrYear.indexOf(':');
        if (colon == -1)
        {
            calendar.set(Calendar.YEAR, Integer.parseInt(timeOrYear));
            isYearSet = true;
            format = patterns[0];
        }
        else
        {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOrYear.substring(0, colon)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeOrYear.substring(colon + 1)));
            format = patterns[1];
        }
        return new UnixParserDate(calendar.getTime(), format, isYearSet);
    }

    private int monthIndex(String month)
            throws Exception
    {
        month = month.toUpperCase();
        for (int i = 0; i < UnixParser.monthNames.length; i++)
        {
            if (UnixParser.monthNames[i].equals(month)) return i;
        }
        throw new Exception(patterns[7] + month);
    }

    private boolean isDirectory(String permission)
    {
        return (permission.startsWith(""));
    }

    private boolean isSymbolicLink(String permission)
    {
        return (permission.startsWith(""));
    }

    private final static int monthsInYear = 12;
    private final static int daysInWeek = 7;
    private final static String[] patterns = new String[]{
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars(""))
            , decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars("")),
            decodeString(toKeyedChars(""))
    };

    public Date getFileDate(String aLine) throws ParseException
    {
        SimpleDateFormat formatter;
        Date date = null;
        try {
            formatter = new SimpleDateFormat(patterns[6], Locale.US);
            date = formatter.parse(aLine);
            Calendar currCalen = Calendar.getInstance();
            currCalen.setTime(date);
            Calendar calen = Calendar.getInstance();
            int year = calen.get(Calendar.YEAR);
            currCalen.set(Calendar.YEAR, year);
            date = fixFutureYear(currCalen.getTime(), currCalen, year);
        } catch (ParseException pe) {
            formatter = new SimpleDateFormat(patterns[1], Locale.US);
            date = formatter.parse(aLine);
            Calendar currCal = Calendar.getInstance();
            currCal.setTime(date);
            Calendar calen = Calendar.getInstance();
            int year = calen.get(Calendar.YEAR);
            currCal.set(Calendar.YEAR, year);
            date = fixFutureYear(currCal.getTime(), currCal, year);
        }
        return date;
    }
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    private Locale locale = Locale.US;

    static {
        monthNames = new String[]
                {
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars("")),
                        decodeString(toKeyedChars(""))
                };
    }

    private static char[] toKeyedChars(final String key) {
        char[] chars = key.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 121;
        }
        return chars;
    }

    private static String decodeString(final char[] keyedChars) {
        for (int i = 0, iMax = keyedChars.length; i < iMax; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 85; break;
                case 1: mask = 75; break;
                case 2: mask = 20; break;
                case 3: mask = 73; break;
                default: mask = 121; break;
            }
            keyedChars[i] ^= mask;
        }
        return new String(keyedChars).intern();
    }

}
