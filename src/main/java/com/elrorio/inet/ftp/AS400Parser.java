/*
 * Turns a directory listing into FtpFile entries. Each kept line has at least six
 * whitespace-separated tokens and a fifth token that names an accepted entry type. parse runs
 * parseLine over every line and keeps the non-null results. getFileDate and getDateTime later turn
 * the stored date and time strings into Date values, each trying a primary pattern from
 * dateFormats and then a fallback.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AS400Parser implements FtpFileParser {

    private static final String dirPrefix = "".intern();
    private static final String currentDirEntry = "".intern();
    private static final String[] dateFormats = {
            "".intern(),
            "".intern(),
            "".intern(),
            "".intern()
    };

    public Enumeration parse(BufferedReader entries) throws IOException {
        Vector returnVector = new Vector();
        String line;
        while ((line = entries.readLine()) != null) {
            FtpFile file = parseLine(line);
            if (file != null) {
                returnVector.add(file);
            }
        }
        return returnVector.elements();
    }

    private FtpFile parseLine(String line) {
        StringTokenizer linetokens = new StringTokenizer(line);
        // Fewer than six tokens cannot hold the four leading fields, the type token and a name, so
        // such lines, blank ones included, are dropped.
        if (linetokens.countTokens() < 6) {
            return null;
        }
        FtpFile file = new FtpFile("".intern(), line, this);
        file.setGroup(linetokens.nextToken());
        file.setFilesize(linetokens.nextToken());
        file.setDate(linetokens.nextToken());
        file.setTime(linetokens.nextToken());
        // Fields are read strictly by position: group, size, date, time, then the type token;
        // reordering these calls would shift every field.
        String firstToken = linetokens.nextToken();
        if (isSpecialEntry(firstToken)) {
            return null;
        }
        // The type token decides directory status: an accepted token starting with dirPrefix marks
        // a directory, and any other accepted token marks a file.
        file.setDirectory(!isFileEntry(firstToken));
        file.setFilename(readFilename(linetokens));
        return file;
    }

    /**
     * Joins the remaining tokens with single spaces, so runs of spaces inside a name collapse;
     * e.g. tokens "my" and "file" give "my file".
     */
    private String readFilename(StringTokenizer linetokens) {
        String filename = "".intern();
        while (linetokens.hasMoreElements()) {
            filename = filename + " " + linetokens.nextToken();
        }
        // The loop puts a space before every token, the first included; trim removes that leading
        // one.
        filename = filename.trim();
        return filename;
    }

    private boolean isFileEntry(String filename) {
        return !filename.startsWith(dirPrefix);
    }

    // True for any type other than the two listed ones; such entries are skipped
    private boolean isSpecialEntry(String firstToken) {
        return !firstToken.equals(currentDirEntry) && !firstToken.equals(dirPrefix);
    }

    public Date getFileDate(String fileDate) throws ParseException {
        Date returnDate = null;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[0]);
            returnDate = formatter.parse(fileDate);
        } catch (ParseException ex) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[1]);
            // The second pattern is tried only after the first fails; a failure here reaches the
            // caller as ParseException.
            returnDate = formatter.parse(fileDate);
        }
        return returnDate;
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        Date returnDate = null;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[2]);
            // Date and time are joined with one space before parsing, so patterns 2 and 3 must
            // describe the combined text; a failure with pattern 3 propagates.
            returnDate = formatter.parse(file.getDate() + " " + file.getTime());
        } catch (ParseException ex) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[3]);
            returnDate = formatter.parse(file.getDate() + " " + file.getTime());
        }
        return returnDate;
    }
}
