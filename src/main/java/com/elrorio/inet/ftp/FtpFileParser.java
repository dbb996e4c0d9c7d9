package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Reads the text of a LIST reply in one server format into {@link FtpFile}s.
 */
public interface FtpFileParser {

    /**
     * Parses a directory listing.
     *
     * @param reader the listing text.
     * @return an enumeration of {@link FtpFile} objects.
     * @throws IOException if the listing cannot be read.
     */
    Enumeration parse(BufferedReader reader) throws IOException;

    /**
     * Returns the date and time of a listed file.
     *
     * @param file the listed file.
     * @return the date of the file.
     * @throws ParseException if the listed date cannot be read.
     */
    Date getDateTime(FtpFile file) throws ParseException;

    /**
     * Reads a date in the listing format of the server.
     *
     * @param date the date text.
     * @return the date.
     * @throws ParseException if the text cannot be read.
     */
    Date getFileDate(String date) throws ParseException;
}
