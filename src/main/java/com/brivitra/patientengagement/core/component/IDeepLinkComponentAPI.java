/*
 * Declares the deep-link component contract: launching a screen for a person from a path and
 * session id, building an epichttp link URL from a path plus parameters, and making an Intent.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.HashMap;

public interface IDeepLinkComponentAPI extends IComponentAPI{
    void launchActivity(@NonNull Context context, @NonNull IPEPerson patient, @NonNull String path, @NonNull String cccSessionId);
    String constructEpicHttpDeepLinkUrl(@NonNull String path, @NonNull HashMap<String, String> parameters);

    /**
     * Annotated to allow a null result, so callers must check before starting it.
     */
    @Nullable Intent makeIntentForActivity(@NonNull String path, Context context);
}
