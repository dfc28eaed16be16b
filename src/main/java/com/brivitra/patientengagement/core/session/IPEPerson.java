/*
 * Describes a person the UI can show: identity, names, photo and colours, and a check for a named
 * security point. PatientContext and ContextProvider match persons by getIdentifier.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A person the signed-in user acts for: the user or one of the patients the user may open.
 */
public interface IPEPerson {
    String getIdentifier();

    String getFullname();

    String getNickname(Context context, boolean truncateName);

    Bitmap getPhoto(Context context, boolean displayColorIfNoPhoto);

    int getColor(Context context);

    int getTextColor(Context context);

    boolean hasSecurityPoint(String securityPoint);
}
