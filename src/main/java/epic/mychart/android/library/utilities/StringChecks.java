/*
 * String helpers that tolerate null: emptiness checks, equality through StringUtils, UTF-8 bytes,
 * case folding, normalization, line-ending cleanup, URI encoding and wrapping HTML in a page. Most
 * turn null into an empty value; normalize, cleanText and encodeId return null for null.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean areEqual(String a, String b) {
        return StringUtils.isEqual(a, b);
    }

    public static byte[] toBytes(String value) {
        // Null gives an empty array, never null.
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String toLowerCase(String value) {
        // Locale.US gives the same result whatever the device language. Under a Turkish locale,
        // for example, "I" would lower to a dotless i.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Unicode-normalized (NFC) and trimmed; null stays null.
     */
    public static String normalize(String value) {
        return value == null ? null : Normalizer.normalize(value, Normalizer.Form.NFC).trim();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Server text as shown: line breaks made "\n" and the ends trimmed; null stays null.
     */
    public static String cleanText(String value) {
        // "\r\n" is replaced first, so a Windows line end becomes one '\n' rather than two; then
        // each lone '\r' is replaced. For example, "a\r\nb\rc" becomes "a\nb\nc".
        return value == null ? null : value.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * An id made safe for a URL path or key.
     */
    public static String encodeId(String id) {
        // Percent-escapes reserved characters and spaces: "a/b c" becomes "a%2Fb%20c".
        return id == null ? null : Uri.encode(id);
    }

    /**
     * Wraps an HTML fragment into a page that fits the screen width.
     */
    public static String wrapHtml(Context context, String body) {
        // The body is inserted unescaped, so its markup is rendered. Null gives an empty body.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;margin:16px;}</style></head><body>"
                + (body == null ? "" : body) + "</body></html>";
    }
}
