package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Parses a VMS format directory listing.
 */
public class VMSParser implements FtpFileParser {

    private static final int BLOCK_SIZE = 512;

    /**
     * Parse an FTP directory listing in VMS format.
     * <BR>
     *
     * @param reader BufferedReader into the FTP server directory listing.
     * @return Enumeration of FtpFile objects
     * @throws IOException
     */
    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector entries = new Vector();
        String line = reader.readLine();
        while (line != null) {

            if (line.equals("") || line.startsWith(strings[4]) || line.startsWith(strings[5]) || line.endsWith("")) {
                line = reader.readLine();
                continue;
            }

            FtpFile entry = null;
            boolean hasFirstSuffix = line.endsWith("");
            if (!hasFirstSuffix && !line.endsWith("")) {
                // The entry continues on the following lines
                StringBuffer multiLine = new StringBuffer(line);
                String nextLine;
                while ((nextLine = reader.readLine()) != null) {
                    multiLine.append(nextLine);
                    if (nextLine.endsWith("")) {
                        break;
                    }
                }
                entry = parseEntry(multiLine.toString());
            }
            else {
                entry = parseEntry(line);
            }
            if (entry != null) {
                entries.addElement(entry);
            }
            line = reader.readLine();
        }


        return entries.elements();
    }

    /**
     * Get the Date object for an FtpFile.
     * <BR>
     * Returns null if the FtpFile object does not hold a date or a time.
     * @param aFtpFile Reference to an FtpFile object to retrieve the date from.
     * @param timezone Timezone to set.
     * @param locale Locale to set.
     * @return Date object for this FtpFile.
     * @exception ParseException if date cannot be created from aFile.
     */
    public Date getDateTime(FtpFile aFtpFile, TimeZone timezone, Locale locale)
        throws ParseException {
        Date result = null;
        SimpleDateFormat simpleDateFormat = null;

        String pattern = strings[3];

        String date = aFtpFile.getDate();
        String time = aFtpFile.getTime();
        if(date == null || time == null) return result;
        if(locale != null) simpleDateFormat = new SimpleDateFormat(pattern, locale);
        else simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        if(timezone != null) simpleDateFormat.setTimeZone(timezone);
        result = simpleDateFormat.parse(aFtpFile.getDate() +" "+aFtpFile.getTime());
        return result;
    }

    /**
     * Get the Date object for an FtpFile.
     * <BR>
     * Returns null if the FtpFile object does not hold a date or a time.
     * @param aFtpFile Reference to an FtpFile object to retrieve the date from.
     * @return Date object for this FtpFile.
     * @exception ParseException if date cannot be created from aFile.
     */
    public Date getDateTime(FtpFile aFtpFile) throws ParseException {
        return getDateTime(aFtpFile, null, null);
    }

    /**
     * Get an FTPFile object from a raw file listing which is in a format
     * specific to the implementation.
     * <BR>
     *
     * @param line Line from a directory listing.
     * @return FtpFile Object representation of the fileListing.
     */
    private FtpFile parseEntry(String line) {
        boolean isDir = false;
        FtpFile file = null;
        String group = "";
        String owner = "";
        String filesize = "";
        String filename = "";
        String tail = "";
        String numSegments = "";
        String date = "";
        String time = "";
        int nextValPos = 0;

        int nameEnd = line.indexOf("");
        if (nameEnd == -1) {
            return null;
        }
        try {
            filename = line.substring(0, nameEnd);
            if (filename.trim().endsWith(strings[0])) {
                isDir = true;
                filename = filename.substring(0, filename.indexOf(strings[0]));
            }
            file = new FtpFile(filename, line, this);
            file.setDirectory(isDir);
        }
        catch (Exception e) {
        }

        char ch;
        try {
            tail = line.substring(nameEnd + 1);
            int orig = 0;
            while (orig < tail.length()) {
                ch = tail.charAt(orig);
                boolean isDigit = Character.isDigit(ch);
                if (!isDigit) {
                    nextValPos = ++orig;
                    break;
                }
                numSegments += ch;
                orig++;
            }
            if (nextValPos == 0) {
                nextValPos = tail.length() - 1;
            }
        }
        catch (Exception e) {
        }
        finally {
            tail = tail.substring(nextValPos);
        }
        int spacePos = 0;
        int dataPos = 0;
        boolean afterSlash = false;
        int numBlocks = 0;
        long fileSize = 0;
        // Collect the block count up to the first whitespace; after a '/' stop at the next whitespace
        for (int i = 0; i < tail.length(); i++) {
            ch = tail.charAt(i);
            if (!afterSlash) {
                if (ch == '/') {
                    afterSlash = true;
                    continue;
                }
                if (Character.isWhitespace(ch)) {
                    if (filesize.length() > 0) {
                        dataPos = i;
                        break;
                    }
                }
                else if (Character.isDigit(ch)) {
                    filesize += ch;
                }
            }
            else if (Character.isWhitespace(ch)) {
                dataPos = i;
                break;
            }
        }
        try {
            numBlocks = Integer.parseInt(filesize);
            fileSize = (long) numBlocks*BLOCK_SIZE;
            file.setFilesize(Long.toString(fileSize));
        } catch (Exception nfae) {
            return file;
        }

        /**
         * In the string tail the first group contains the date followed by the time.
         * Since between date and time there is a space character if we look for the
         * date and time in tail we can use the space character as delimiter.
         */
        tail = tail.substring(dataPos);
        spacePos = 0;
        for (int i = 0; i < tail.length(); i++) {
            ch = tail.charAt(i);
            boolean isWS = Character.isWhitespace(ch);
            if(isWS) {
                if(date.length() > 0) {
                     spacePos = i;
                     break;
                }
            }
            else {
                date += ch;
            }
        }
        file.setDate(date);

        /**
         * The time is the next group in tail
         */
        tail = tail.substring(spacePos);
        spacePos = 0;
        try {
            for (int i = 0; i < tail.length(); i++) {
                ch = tail.charAt(i);
                boolean isWS = Character.isWhitespace(ch);
                if(isWS) {
                    if(time.length() > 0) {
                         spacePos = i;
                         break;
                    }
                }
                else {
                    time += ch;
                }
            }
            file.setTime(time);
        }
        catch (Exception e) {
        }
        finally {
            tail = tail.substring(spacePos);
        }

        spacePos = 0;
        try {
            String groupOwner = "";
            for (int i = 0; i < tail.length(); i++) {
                ch = tail.charAt(i);
                boolean isWS = Character.isWhitespace(ch);
                if(isWS) {
                    if(groupOwner.length() > 0) {
                         spacePos = i;
                         break;
                    }
                }
                else {
                    groupOwner += ch;
                }
            }
            /**
             * Strip the enclosing characters, then split into group and owner
             */
            groupOwner = groupOwner.substring(1, groupOwner.length()-1);
            int groupEnd = groupOwner.indexOf("");
            int ownerSep = groupOwner.indexOf("");
            group = groupOwner.substring(0, groupEnd);
            owner = groupOwner.substring(ownerSep+1);
            file.setGroup(group);
            file.setOwner(owner);
        }
        catch (Exception e) {
        }
        finally {
            tail = tail.substring(spacePos);
        }

        spacePos = 0;
        try {
            String permission = "";
            for (int i = 0; i < tail.length(); i++) {
                ch = tail.charAt(i);
                boolean isWS = Character.isWhitespace(ch);
                if(isWS) {
                    if(permission.length() > 0) {
                         spacePos = i;
                         break;
                    }
                }
                else {
                    permission += ch;
                }
            }
            file.setPermission(permission);
        }
        catch (Exception e) {
        }
        finally {
            tail = tail.substring(spacePos);
        }

        return file;
    }

      /**
      * Extracts the file date from the string passed.
      *
      * @param stringDate String containing the file date info.
      * @return Date object.
      * @throws ParseException
      */
     public Date getFileDate(String stringDate) throws ParseException {
         Date date;

         try {
             SimpleDateFormat simpleDateFormat
                 = new SimpleDateFormat(strings[2], Locale.US);

             date = simpleDateFormat.parse(stringDate);
         }
         catch (ParseException pe) {
             SimpleDateFormat simpleDateFormat
                 = new SimpleDateFormat(strings[1], Locale.US);

             date = simpleDateFormat.parse(stringDate);
         }

         return date;
     }

      private static final String[] strings;
      // Decodes the string table
      static {
          strings = new String[6];
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[0] = new String(chars).intern();
          }
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[1] = new String(chars).intern();
          }
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[2] = new String(chars).intern();
          }
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[3] = new String(chars).intern();
          }
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[4] = new String(chars).intern();
          }
          {
              char[] chars = "".toCharArray();
              for (int i = 0, len = chars.length; i < len; i++) {
                  chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 80 : i % 5 == 2 ? 91 : i % 5 == 3 ? 110 : 114));
              }
              strings[5] = new String(chars).intern();
          }
      }

}
