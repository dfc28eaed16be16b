/*
 * Chooses the three colors of the login bars and the theme for one server. The server's login
 * background color is used when it is not -1. In that case the bar tint and status bar colors are
 * taken from it by clamping its HUSL lightness. Otherwise each color comes from a branding
 * resource, with a built-in default when that resource is not found. All values are fixed once the
 * constructor ends.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.ColorUtil;

public class LoginBarColors {

    /**
     * Has one constant, LIGHT, and each constant supplies its own theme style resource.
     */
    public enum ThemeStyle {

        LIGHT {
            @Override
            public int getThemeResource() {
                return R.style.MyChartTheme_Light;
            }
        };

        public abstract int getThemeResource();
    }

    private final ThemeStyle theme;
    private int barTintColor;

    public int getBarTintColor() {
        return barTintColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    private int backgroundColor;

    public int getStatusBarColor() {
        return statusBarColor;
    }

    private int statusBarColor;

    public ThemeStyle getTheme() {
        return this.theme;
    }

    public LoginBarColors(Context context, WebServer webServer) {

        //Default theme style is light.
        this.theme = ThemeStyle.LIGHT;
        int loginBgColour = webServer.getLoginBackgroundColor();

        // A value of -1 means the server set no login background, so the branding resources are
        // used instead.
        if (loginBgColour != -1) {
            final HuslColor huslColor = ColorConverter.convertColorToHUSLColor(loginBgColour);
            setBarTintFromHusl(huslColor);
            setStatusBarFromHusl(huslColor);
            setBackgroundColor(loginBgColour);
        } else {
            // The bar tint and status bar share the same default, so they match when neither
            // branding color exists.
            setBarTintColor(resolveColor(context, R.color.Branding_BarTintColor, R.color.wp_DefaultLoginBarTint));
            setStatusBarColor(resolveColor(context, R.color.Branding_StatusBarTintColor, R.color.wp_DefaultLoginBarTint));
            setBackgroundColor(resolveColor(context, R.color.Branding_LoginBackground, R.color.wp_White));
        }
    }

    private void setBarTintColor(int color) {
        this.barTintColor = color;
    }

    private void setStatusBarColor(int color) {
        this.statusBarColor = color;
    }

    private void setBackgroundColor (int color) {
        this.backgroundColor = color;
    }

    /**
     * Makes the status bar darker than the source color by taking 15 off its lightness and capping
     * the result at 61. For example, lightness 80 gives 65, then 61, and lightness 50 gives 35.
     */
    private void setStatusBarFromHusl(HuslColor huslColor) {
        final double h = huslColor.getHue();
        final double s = huslColor.getSaturation();
        final double l = Math.min(huslColor.getLightness() - 15, 61);

        setStatusBarColor(ColorConverter.convertHUSLColorToColor(new HuslColor(h, s, l)));
    }

    /**
     * Hue and saturation stay the same and lightness is capped at 76. For example, 90 becomes 76
     * and 60 stays 60.
     */
    private void setBarTintFromHusl(HuslColor huslColor) {
        final double h = huslColor.getHue();
        final double s = huslColor.getSaturation();
        final double l = Math.min(huslColor.getLightness(), 76);

        setBarTintColor(ColorConverter.convertHUSLColorToColor(new HuslColor(h, s, l)));
    }

    /**
     * Only a missing primary resource falls back. If the fallback resource is also missing, its
     * NotFoundException reaches the caller.
     */
    private static int resolveColor(Context context, int resId, int fallbackResId) {
        int color;

        try {
            color = ColorUtil.getColor(context, resId);
        } catch (Resources.NotFoundException e) {
            color = ColorUtil.getColor(context, fallbackResId);
        }

        return color;
    }
}
