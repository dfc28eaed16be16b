package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

    private DateFormatter() {
    }

    public enum Format {
        /**
         * "yyyy-MM-ddTHH:mm:ss[.SSS]" with a zone offset ("Z" or "+hh:mm"); without one the device zone is meant.
         */
        ISO_8601
    }

    public static Date parseFormattedDate(String text, Format format) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            SimpleDateFormat isoFormat = new SimpleDateFormat(pattern, Locale.US);
            isoFormat.setLenient(false);
            try {
                return isoFormat.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return parseDate(text);
    }

    public enum DateFormatType {
        DATE
    }

    public enum Style {
        TIME
    }

    /**
     * The date in the device's short date format; "" for no date.
     */
    public static String formatDate(Context context, Date date) {
        return date == null ? "" : android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String formatDate(Context context, Date date, DateFormatType type) {
        return formatDate(context, date);
    }

    /**
     * The time of day in the device's format; "" for no date.
     */
    public static String format(Context context, Date date, Style style) {
        return date == null ? "" : android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Reads a server date (ISO "yyyy-MM-dd[THH:mm:ss]" or "MM/dd/yyyy"); null when it is none of them.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
