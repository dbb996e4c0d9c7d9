/*
 * Parses listing lines into FtpFile entries and converts their date and time text to Date values.
 * Each line holds permission, an ignored field, owner, group, size, two date tokens, a time column
 * and a name. parse collects the non-null results of parseLine, and the date methods read the
 * stored strings with patterns from dateFormats. When the primary pattern succeeds, the parsed
 * year is replaced by the current year; the fallback pattern keeps the year it parsed.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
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

public class ConnectEnterpriseParser implements FtpFileParser {

    private static final String[] dateFormats = {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()
    };

    public Enumeration parse(BufferedReader entries) throws IOException {


        Vector returnVector = new Vector();
        String line = "".intern();
        while ((line = entries.readLine()) != null) {
            FtpFile file = parseLine(line);
            if (null != file) {
                returnVector.add(file);
            }
        }
        return returnVector.elements();
    }

    public Date getDateTime(FtpFile file, TimeZone timezone, Locale locale) throws ParseException {
        Date returnDate = null;

        try {
            SimpleDateFormat formatter = null;

            // A null locale falls back to Locale.US, so parsing does not depend on the platform
            // default locale.
            if (null != locale) {
                formatter =
                        new SimpleDateFormat(dateFormats[2], locale);
            } else {
                formatter =
                        new SimpleDateFormat(dateFormats[2], Locale.US);
            }

            // Without a timezone the formatter keeps the default zone.
            if (null != timezone) {
                formatter.setTimeZone(timezone);
            }
            returnDate =
                    formatter.parse(file.getDate() + " " + file.getTime());

            // The current year is written over whatever year was parsed, using a calendar in the
            // default zone, so the month, day and time stay as parsed.
            Calendar currentCalendar = new GregorianCalendar();
            int currentYear = currentCalendar.get(Calendar.YEAR);

            currentCalendar.setTime(returnDate);
            currentCalendar.set(Calendar.YEAR, currentYear);
            returnDate = currentCalendar.getTime();

        } catch (ParseException ex) {
            SimpleDateFormat formatter = null;

            // This fallback uses pattern 3 and keeps its parsed year, unlike the primary branch; a
            // second ParseException reaches the caller.
            if (null != locale) {
                formatter =
                        new SimpleDateFormat(dateFormats[3], locale);
                if (null != timezone) {
                    formatter.setTimeZone(timezone);
                }
                returnDate =
                        formatter.parse(file.getDate() + " " + file.getTime());
                return returnDate;
            }

            formatter =
                    new SimpleDateFormat(dateFormats[3], Locale.US);
            if (null != timezone) {
                formatter.setTimeZone(timezone);
            }
            returnDate =
                    formatter.parse(file.getDate() + " " + file.getTime());
        }

        return returnDate;
    }

    /**
     * Delegates with null timezone and locale, which means the default zone and Locale.US.
     */
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    private FtpFile parseLine(String line) {

        StringTokenizer linetokens = new StringTokenizer(line);

        // Eight tokens are the minimum for the seven fixed fields plus at least one name token;
        // shorter lines are dropped.
        if (linetokens.countTokens() < 8) {
            return null;
        }

        FtpFile file = new FtpFile("".intern(), line, this);
        file.setPermission(linetokens.nextToken());
        // The second column is read and discarded so the later positions stay aligned.
        linetokens.nextToken();
        file.setOwner(linetokens.nextToken());
        file.setGroup(linetokens.nextToken());
        file.setFilesize(linetokens.nextToken());

        // The date spans two tokens, stored joined by one space.
        file.setDate(linetokens.nextToken() + " " + linetokens.nextToken());

        String time = linetokens.nextToken();

        // A token containing the marker is kept as the time; any other token in this column is
        // replaced by the default text in dateFormats[0], so every entry gets a time string.
        if (time.indexOf("".intern()) != -1) {
            file.setTime(time);
        } else {
            file.setTime(dateFormats[0]);
        }

        // The remaining tokens form the name, joined by single spaces with no trailing one; e.g.
        // tokens nine and ten of a ten-token line become "t9 t10".
        StringBuffer filename = new StringBuffer();
        while (linetokens.hasMoreTokens()) {
            filename.append(linetokens.nextToken());
            if (linetokens.hasMoreTokens()) {
                filename.append(" ".intern());
            }
        }
        file.setFilename(filename.toString());
        return file;
    }

    public Date getFileDate(String filedate) throws ParseException {

        Date returnDate = null;
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat(dateFormats[1], Locale.US);
            returnDate = formatter.parse(filedate);

            // Replaces the parsed year with the current year, working in the default time zone.
            Calendar currentCalendar = Calendar.getInstance();

            currentCalendar.setTime(returnDate);
            currentCalendar.set(Calendar.YEAR,
                    Calendar.getInstance().get(Calendar.YEAR));
            returnDate = currentCalendar.getTime();

        } catch (ParseException ex) {
        } //do nothing

        // Returns null when the text does not match pattern 1, because the ParseException is
        // swallowed.
        return returnDate;
    }
}
