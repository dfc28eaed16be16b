/*
 * Contract for the home-page component: an access check for a signed-in user, and an optional hook
 * that is told when shown data changes.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.UserContext;

public interface IHomePageComponentAPI extends IComponentAPI {
    /**
     * Answers ACCESS_ALLOWED or one of the refusal reasons for this user.
     */
    ComponentAccessResult hasAccessForHomePage(@NonNull UserContext userContext);

    /**
     * Told when data the home page shows has changed; a home page without a feed has nothing to
     * reload.
     */
    default void notifyFeedInvalidated(Context context) {
    }
}
