/*
 * Builds the intent that opens the account-management web page in a web view fragment. The page
 * path and a "context" query parameter go into the fragment's arguments. The component host's
 * intent is then pointed at this subclass, so this screen hosts the fragment in the same way.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.continuingcare.OpenListWebListener;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.AppConfig;

import java.util.ArrayList;

/**
 * The portal's page for managing the accounts linked from other organizations, for the current
 * patient. Links on the page open through the deep-link component.
 */
public class WebCommunityManageMyAccountsActivity extends ComponentActivity {
    public static Intent createIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // Sends the enum constant's name(), so renaming a constant changes the value the page
        // receives.
        parameters.add(new Parameter("context", updateContext.name()));
        MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(AppConfig.getCurrentPatientContext(), null, "community/manage", parameters),
                new OpenListWebListener(), context.getString(R.string.wp_community_manage_title), null);
        // The host's intent already holds the fragment class and arguments. setClass changes only
        // the target activity and keeps those extras.
        return ComponentActivity.createIntent(context, fragment).setClass(context, WebCommunityManageMyAccountsActivity.class);
    }
}
