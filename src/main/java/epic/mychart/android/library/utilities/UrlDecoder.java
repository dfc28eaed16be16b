/*
 * Decodes percent-escapes and '+' as UTF-8. It returns the input unchanged when it holds a
 * malformed escape such as "%zz".
 */
package epic.mychart.android.library.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlDecoder {
    private UrlDecoder() {
    }

    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }
}
