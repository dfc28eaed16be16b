/*
 * Adds key=value to a URL, joining with '&' when a '?' is already present, so "a?x=1" with k and v
 * gives "a?x=1&k=v".
 */
package epic.mychart.android.library.utilities;

public class UrlBuilder {

    /**
     * Appends key=value to the URL's query as given (callers encode the value).
     */
    public static String addQueryParameter(String url, String key, String value) {
        return url + (url.contains("?") ? "&" : "?") + key + "=" + value;
    }
}
