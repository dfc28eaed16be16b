package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

    /**
     * SERVER_DATE is the form the server reads and writes; DATE the short date shown to the user.
     */
    public enum DateFormatType {
        SERVER_DATE,
        DATE
    }

    /**
     * TIME is the time of day; RELATIVE the day relative to today ("Today", "Tomorrow", ...).
     */
    public enum Style {
        TIME,
        RELATIVE
    }

    public static Date parseDate(String text, DateFormatType type) {
        return parseDate(text);
    }

    /**
     * The short date in the app's language, e.g. 12/16/2026.
     */
    public static String formatDate(Context context, Date date) {
        return formatDate(context, date, DateFormatType.DATE);
    }

    /**
     * Null for a null date.
     */
    public static String formatDate(Context context, Date date, DateFormatType type) {
        if (date == null) {
            return null;
        }
        if (type == DateFormatType.SERVER_DATE) {
            return new SimpleDateFormat(PATTERNS[0], Locale.US).format(date);
        }
        return new SimpleDateFormat("MM/dd/yyyy", LocaleUtil.getAppLocale()).format(date);
    }

    public static String format(Context context, Date date, Style style) {
        if (style == Style.TIME) {
            return new SimpleDateFormat("h:mm a", LocaleUtil.getAppLocale()).format(date);
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * Sets the calendar to the start of its day.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static boolean isToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }
}
