package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The organization's branding: theme colour, person colours and the branding catalog loaded at
 * sign-in (image base path, header image).
 */
public final class ServerSettingsStore {
    /**
     * Seven person colours, used by colour index 1-7.
     */
    private static final int[] PERSON_COLORS = {
            0xFF1F77B4, 0xFFD62728, 0xFF2CA02C, 0xFF9467BD, 0xFFFF7F0E, 0xFF17BECF, 0xFF8C564B};

    private static int sThemeColor = Color.WHITE;
    private static String sBaseImagePath;
    private static String sHeaderUrl;

    private ServerSettingsStore() {
    }

    /**
     * The branding catalog of one language: where the branding file is, relative to the root.
     */
    public static class BrandingPaths {
        @SerializedName("Language")
        private String language;
        @SerializedName("Paths")
        private String paths;
        @SerializedName("AcordexLicensed")
        private boolean acordexLicensed;

        public BrandingPaths(String language) {
            this.language = language;
            this.paths = "branding/" + language + ".json";
        }

        /**
         * The address of the catalog service for the language.
         */
        public static String buildUrl(String rootUrl, String language) {
            return rootUrl + "catalog?lang=" + language;
        }

        public String getPaths() {
            return paths;
        }

        public boolean isAcordexLicensed() {
            return acordexLicensed;
        }
    }

    /**
     * Keeps what the branding file names: images are found under the root, the header image by
     * its "HeaderImage" path. Without a branding file nothing is kept.
     */
    public static synchronized void saveBranding(String rootUrl, String language, BrandingPaths catalog, String branding) {
        sBaseImagePath = null;
        sHeaderUrl = null;
        if (branding == null) {
            return;
        }
        sBaseImagePath = rootUrl;
        try {
            JsonObject json = GsonUtil.getGson().fromJson(branding, JsonObject.class);
            if (json != null && json.has("HeaderImage")) {
                sHeaderUrl = rootUrl + json.get("HeaderImage").getAsString();
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException ignored) {
        }
    }

    public static synchronized String getBaseImagePath() {
        return sBaseImagePath;
    }

    public static synchronized String getHeaderUrl() {
        return sHeaderUrl;
    }

    public static void setThemeColor(int themeColor) {
        sThemeColor = themeColor;
    }

    /**
     * A person colour for index 1-7, else 0 (none).
     */
    public static int getColor(Context context, int colorIndex) {
        return colorIndex >= 1 && colorIndex <= PERSON_COLORS.length ? PERSON_COLORS[colorIndex - 1] : 0;
    }

    public static int getTextColor(Context context, int colorIndex) {
        int color = getColor(context, colorIndex);
        return color == 0 ? 0 : contrastingText(color);
    }

    /**
     * The theme colour, or the first person colour when the theme is white.
     */
    public static int getDefaultColor(Context context, AuthenticateResponse user) {
        return sThemeColor == Color.WHITE ? PERSON_COLORS[0] : sThemeColor;
    }

    public static int getDefaultTextColor(Context context, AuthenticateResponse user) {
        return contrastingText(getDefaultColor(context, user));
    }

    private static int contrastingText(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    public static int getBrandedColor(Context context, IPETheme.BrandedColor color) {
        String name = color.name();
        if (name.startsWith("PERSON_TEXT_COLOR_")) {
            return getTextColor(context, Integer.parseInt(name.substring(name.length() - 1)));
        }
        if (name.startsWith("PERSON_COLOR_")) {
            return getColor(context, Integer.parseInt(name.substring(name.length() - 1)));
        }
        int theme = getDefaultColor(context, null);
        switch (color) {
            case BACKGROUND_COLOR:
            case INFORMATIONAL_BACKGROUND_COLOR:
                return Color.WHITE;
            case NEGATIVE_BACKGROUND_COLOR:
                return 0xFFFDECEA;
            case NEGATIVE_BUTTON_COLOR:
            case NEGATIVE_TEXT_COLOR:
                return 0xFFC62828;
            case POSITIVE_BACKGROUND_COLOR:
                return 0xFFE8F5E9;
            case POSITIVE_TEXT_COLOR:
                return 0xFF2E7D32;
            case WARNING_BACKGROUND_COLOR:
                return 0xFFFFF8E1;
            case INCONCLUSIVE_BUTTON_COLOR:
            case NEUTRAL_BUTTON_COLOR:
                return 0xFF757575;
            case BAR_TEXT_COLOR:
            case HEADER_TEXT_COLOR:
            case LOGIN_BUTTON_TEXT_COLOR:
            case NEGATIVE_BUTTON_TEXT_COLOR:
            case NEUTRAL_BUTTON_TEXT_COLOR:
            case POSITIVE_BUTTON_TEXT_COLOR:
            case SIGNUP_BUTTON_TEXT_COLOR:
                return contrastingText(theme);
            case STATUS_BAR_TINT_COLOR:
                return Color.rgb(Color.red(theme) * 4 / 5, Color.green(theme) * 4 / 5, Color.blue(theme) * 4 / 5);
            default:
                return theme;
        }
    }
}
