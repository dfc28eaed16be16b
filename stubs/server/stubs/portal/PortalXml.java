// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small XML helpers for the stand-in: reading element text from request bodies and writing
 * escaped elements.
 */
public final class PortalXml {
    private PortalXml() {
    }

    /**
     * The unescaped text of the first element (any namespace prefix) of that name, "" when it is
     * empty, null when it is missing.
     */
    public static String text(String xml, String element) {
        if (xml == null) {
            return null;
        }
        String name = "(?:\\w+:)?" + Pattern.quote(element);
        Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</" + name + "\\s*>)", Pattern.DOTALL).matcher(xml);
        if (!matcher.find()) {
            return null;
        }
        String text = matcher.group(1);
        return text == null ? "" : unescape(text);
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * {@code <name>escaped value</name>}; a null value gives an empty element.
     */
    public static String element(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : escape(String.valueOf(value))) + "</" + name + ">";
    }
}
