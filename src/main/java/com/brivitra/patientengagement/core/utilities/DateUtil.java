/*
 * Formats dates for display and parses the server's two date text shapes, trying the full
 * date-time shape before the date-only one.
 */
package com.brivitra.patientengagement.core.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {
    private static final String[] SERVER_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    public enum DateFormatStyle {
        MEDIUM_MONTH_DATE_YEAR
    }

    private DateUtil() {
    }

    public static String getDateString(Date date, DateFormatStyle style) {
        if (date == null) {
            return null;
        }
        // Uses the default locale's medium date style; a null date gives null.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Reads a server date ("yyyy-MM-dd" with or without a time); null when the text is none.
     */
    public static Date getDateFromServerDateFormat(String text) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            return null;
        }
        for (String pattern : SERVER_PATTERNS) {
            try {
                // A new formatter per call avoids sharing a SimpleDateFormat, which is not
                // thread-safe, and Locale.US keeps the digits fixed. parse stops at the end of the
                // pattern, so extra trailing text is ignored, and the default time zone applies.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
