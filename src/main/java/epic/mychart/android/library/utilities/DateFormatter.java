package epic.mychart.android.library.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

    private DateFormatter() {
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
