/*
 * Works out whether passcode and biometric sign-in are on for an organization. It combines the
 * server's switch for secondary login with the device-side preferences stored per organization id.
 * loadSettings applies both checks to the organization currently signed in to, keeps the answers
 * in static fields and hands them to the callback on the calling thread before returning.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.BiometricAuth;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;

/**
 * The account settings of this device for an organization: which quick sign-in methods are on.
 */
public final class AccountSettingsManager {
    private static boolean sPasscodeEnabled;
    private static boolean sBiometricEnabled;

    private AccountSettingsManager() {
    }

    public interface SettingsCallback {
        void onSettingsLoaded(boolean passcodeEnabled, boolean biometricEnabled);
    }

    /**
     * Reads the settings of the organization signed in to; the callback may be null.
     */
    public static void loadSettings(Context context, boolean forceRefresh, SettingsCallback callback) {
        WebServer organization = MyChartManager.getOrganization();
        // With no organization signed in, both settings come out false and the checks below are
        // never called.
        sPasscodeEnabled = organization != null && isPasscodeEnabled(organization);
        sBiometricEnabled = organization != null && isTouchIdEnabled(context, organization);
        if (callback != null) {
            callback.onSettingsLoaded(sPasscodeEnabled, sBiometricEnabled);
        }
    }

    public static boolean isPasscodeEnabled(WebServer webServer) {
        // Short-circuits: when the server turns secondary login off, the stored preference is not
        // read.
        return !webServer.isSecondaryLoginDisabled() && SecondaryLoginPrefs.isPasscodeEnabled(webServer.getOrganizationId());
    }

    public static boolean isTouchIdEnabled(Context context, WebServer webServer) {
        // Biometric needs all three of these: secondary login allowed, the preference on for this
        // organization id, and a usable sensor on this device. The first false one ends the check.
        return !webServer.isSecondaryLoginDisabled() && SecondaryLoginPrefs.isBiometricEnabled(webServer.getOrganizationId())
                && BiometricAuth.canUseBiometrics(context);
    }
}
