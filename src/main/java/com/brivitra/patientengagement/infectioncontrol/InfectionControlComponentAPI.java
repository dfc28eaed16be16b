/*
 * Answers whether the patient's COVID status screen may be shown, and builds its fragment by
 * passing the arguments straight to CovidStatusFragment.newInstance.
 */
package com.brivitra.patientengagement.infectioncontrol;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.infectioncontrol.covidstatus.CovidStatusFragment;

public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {
    @Override
    public ComponentAccessResult hasAccessForCovidStatus(@NonNull PatientContext patientContext) {
        // A missing organization or patient counts as not authenticated. It is checked first, so
        // the feature check below never dereferences a null organization.
        if (patientContext.getOrganization() == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // If the organization is present but COVID_STATUS is unavailable, the result is
        // MISSING_SERVER_UPDATE.
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_STATUS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getCovidStatusFragment(@NonNull PatientContext patientContext, boolean hasLabDetailSecurity, String title) {
        return CovidStatusFragment.newInstance(patientContext, hasLabDetailSecurity, title);
    }
}
