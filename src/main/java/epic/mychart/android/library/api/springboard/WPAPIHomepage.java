/*
 * Checks home-page access and builds the intent that opens the home page. The check first requires
 * full sign-in. It then asks the component registry for the home-page API and maps that API's
 * answer onto WPAccessResult by enum name.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageActivity;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.utilities.AppConfig;

public final class WPAPIHomepage {
    private WPAPIHomepage() {
    }

    /**
     * The home-page component's own access check for the signed-in user, under the api's name.
     */
    public static WPAccessResult accessResultForHomepage() {
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        IHomePageComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // A missing home-page component is reported as an unknown error, not as denied access.
        if (api == null) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        // valueOf throws IllegalArgumentException if the component returns a name WPAccessResult
        // does not have, so the two enums must keep matching constant names.
        return WPAccessResult.valueOf(api.hasAccessForHomePage(AppConfig.getUserContext()).name());
    }

    public static Intent makeHomepageIntent(Context context) {
        return new Intent(context, HomePageActivity.class);
    }
}
