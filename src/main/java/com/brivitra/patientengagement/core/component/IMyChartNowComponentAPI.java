/*
 * Contract for the MyChart Now component: it is told when the active patient changes, records
 * whether it has already been shown for the current patient, and can turn push-link data into a
 * screen.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Map;

public interface IMyChartNowComponentAPI extends IComponentAPI {
    void onPatientContextChanged();

    void setMyChartNowHasShownForCurrPatient(boolean hasShown);

    /**
     * The screen a push link's data opens, or null to leave it to the caller.
     */
    Intent getMyChartNowDeepLinkIntent(Context context, PatientContext patientContext, Map<String, String> eventData);
}
