package com.elrorio.inet.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date of a Unix listing line with the format it was listed in.
 */
class UnixParserDate {

    private final Date date;
    private final String format;
    private final boolean yearSet;

    UnixParserDate(Date date, String format, boolean yearSet) {
        this.date = date;
        this.format = format;
        this.yearSet = yearSet;
    }

    String getFormattedDateAsString() {
        return getFormattedDateAsString(format);
    }

    /**
     * Locale.US keeps month and day names in English, e.g. "MMM" gives "Jan" whatever the default
     * locale is. A new formatter is made on each call.
     */
    String getFormattedDateAsString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    boolean isYearSet() {
        return yearSet;
    }
}
