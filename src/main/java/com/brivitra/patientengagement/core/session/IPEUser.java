/*
 * Describes the signed-in account of an organization. Besides the person data, it carries locale,
 * device and app ids, the user's own patient record, an editable nickname, photo and colour index,
 * and tokens and web-service URLs looked up by TokenType and UrlType. ContextProvider files a
 * user's patients under the user's identifier.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * The signed-in user of one organization.
 */
public interface IPEUser extends IPEPerson {
    boolean isTimeout();

    String getLocaleString();

    void updateColorIndex(int colorIndex);

    String getAccountId();

    String getDeviceID();

    String getName();

    String getNickname();

    /**
     * The user's own patient record, or null when the user is not a patient.
     */
    IPEPatient getPatient();

    String getAppID();

    Bitmap getPhoto(Context context);

    void updateNickname(String nickname);

    void updatePhoto(Bitmap photo);

    String getToken(TokenType tokenType);

    void setToken(String token, TokenType tokenType);

    String getWebServiceUrl(UrlType urlType);
}
