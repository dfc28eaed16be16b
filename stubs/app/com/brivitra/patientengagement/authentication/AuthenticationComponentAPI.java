// Stand-in for the two-factor sign-in component (a sign-in service, not rebuilt here): it lets the sign-in flow run.
package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

/**
 * Stand-in for the two-factor sign-in component (a sign-in service outside this project). It
 * lets the sign-in flow run: enrolment offers no destinations, and both two-factor screens are
 * TwoFactorStandInActivity, which reports the step as done. Registered under
 * ComponentAPIKey.Authentication where the app enters the library (WPAPIAuthentication).
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {
    @Override
    public void loadTwoFactorInformation(UserContext userContext,
                                         OnWebServiceCompleteListener<ITwoFactorInformation> onComplete,
                                         OnWebServiceErrorListener onError) {
        onComplete.onWebServiceComplete(() -> new String[0]);
    }

    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation information) {
        return new Intent(context, TwoFactorStandInActivity.class);
    }

    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] destinations, boolean canSkip) {
        return new Intent(context, TwoFactorStandInActivity.class);
    }
}
