/*
 * Adapts the component deep-link interface to DeepLinkManager. Each method passes its arguments on
 * unchanged and returns the manager's result, so all behavior lives in DeepLinkManager. The class
 * holds no state of its own, so one instance can be shared.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.HashMap;

/**
 * Deep links for the component screens, which reach DeepLinkManager only through this API
 * (registered under ComponentAPIKey.DeepLinkManager).
 */
public class DeepLinkComponentAPI implements IDeepLinkComponentAPI {
    @Override
    public void launchActivity(Context context, IPEPerson patient, String path, String cccSessionId) {
        DeepLinkManager.launchDeepLinkForPerson(context, patient, path, cccSessionId);
    }

    @Override
    public String constructEpicHttpDeepLinkUrl(String path, HashMap<String, String> parameters) {
        return DeepLinkManager.buildEpicHttpUrl(path, parameters);
    }

    /**
     * Null when the signed-in person may not open the link (or the app took it itself).
     */
    @Override
    public Intent makeIntentForActivity(String path, Context context) {
        return DeepLinkManager.createIntentIfAccessible(path, context);
    }
}
