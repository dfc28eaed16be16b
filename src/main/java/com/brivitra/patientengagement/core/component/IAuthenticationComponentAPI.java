/*
 * Contract for the two-factor component. Callers first load the user's two-factor information
 * asynchronously, then pass it to build the enrollment screen, or build the authentication screen
 * for chosen destinations.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

/**
 * Two-factor sign-in. The screens it returns report back with the local broadcast
 * "twoFactorFinished" and the boolean extra "twoFactorWorkflowComplete".
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {
    /**
     * No value is returned; results arrive through the listeners, so callers continue from
     * onComplete or onError.
     */
    void loadTwoFactorInformation(UserContext userContext,
                                  OnWebServiceCompleteListener<ITwoFactorInformation> onComplete,
                                  OnWebServiceErrorListener onError);

    /**
     * Takes the information delivered by loadTwoFactorInformation, so that load has to finish
     * first.
     */
    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation information);

    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] destinations, boolean canSkip);

    /**
     * The destinations a user may enrol for two-factor codes.
     */
    interface ITwoFactorInformation {
        String[] getAllowedDestinations();
    }
}
