/*
 * Treats the portal's web pages as available exactly when AppConfig holds a web app URL that is
 * neither null nor empty.
 */
package epic.mychart.android.library.webapp;

import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.StringChecks;

/**
 * Whether the portal's web pages can be opened for the signed-in session.
 */
public final class WebAppConfig {
    private WebAppConfig() {
    }

    public static boolean isAvailable() {
        return !StringChecks.isNullOrEmpty(AppConfig.getWebAppUrl());
    }
}
