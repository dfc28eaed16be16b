/*
 * Holds the chosen language tag in static state, which applyLocale sets from the server's options
 * and the device configuration. Until it runs, getLocale reports the device's default tag and the
 * organization default is taken as en-US. The other methods derive from getLocale: whether
 * localized services are needed, whether English must be forced, and which Locale and number
 * format to use.
 */
package epic.mychart.android.library.utilities;

import android.content.res.Resources;

import epic.mychart.android.library.prelogin.WebServer;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The language the library asks the server for: the device language when the organization allows
 * it, else the organization's default language.
 */
public final class LocaleUtil {
    private static String sLocale;
    private static String sDefaultLocale = "en-US";

    private LocaleUtil() {
    }

    /**
     * The chosen language tag, e.g. "en-US".
     */
    public static String getLocale() {
        return sLocale != null ? sLocale : Locale.getDefault().toLanguageTag();
    }

    /**
     * True when the chosen language is not the organization's default, so localized services
     * (the 2011 routes with a locale segment) must be used.
     */
    public static boolean needsLocaleService() {
        // Compared without regard to case, e.g. chosen es-MX against default en-US gives true, so
        // localized routes are used.
        return !getLocale().equalsIgnoreCase(sDefaultLocale);
    }

    /**
     * True when the server is asked for English while the device uses another language, so text
     * stored with a message (the reply's quote header) is written in English too.
     */
    public static boolean shouldUseEnglish() {
        // Example: chosen en-US on a device whose default language is es gives true, while an
        // English device gives false.
        return getLocale().toLowerCase(Locale.US).startsWith("en")
                && !"en".equals(Locale.getDefault().getLanguage());
    }

    public static void applyLocale(WebServer webServer, Resources resources) {
        String allowed = webServer.getOptions().get("ALLOWEDLANGUAGES");
        String defaultLanguage = webServer.getOptions().get("DEFAULTLANGUAGE");
        Locale device = resources.getConfiguration().getLocales().get(0);
        sDefaultLocale = defaultLanguage != null ? defaultLanguage : "en-US";
        // The allowed list is split on commas with optional spaces around them, e.g. "en, es"
        // gives en and es. Without the option only English is allowed.
        List<String> allowedLanguages = Arrays.asList((allowed == null ? "en" : allowed).toLowerCase(Locale.US).split("\\s*,\\s*"));
        // Either the device's bare language or its full tag may match, e.g. device es-MX matches
        // an allowed es and keeps es-MX. A device in fr-FR falls back to the organization default.
        if (allowedLanguages.contains(device.getLanguage().toLowerCase(Locale.US))
                || allowedLanguages.contains(device.toLanguageTag().toLowerCase(Locale.US))) {
            sLocale = device.toLanguageTag();
        } else {
            sLocale = sDefaultLocale;
        }
    }

    /**
     * The chosen language as a Locale.
     */
    public static Locale getAppLocale() {
        return Locale.forLanguageTag(getLocale());
    }

    public static NumberFormat getNumberFormat() {
        // Returns a new instance on every call, so callers can change it without affecting others.
        return NumberFormat.getInstance(getAppLocale());
    }
}
