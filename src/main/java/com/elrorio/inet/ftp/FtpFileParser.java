package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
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
}
