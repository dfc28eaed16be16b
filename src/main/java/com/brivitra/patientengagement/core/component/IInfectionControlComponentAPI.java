/*
 * Contract for the infection-control status component: check a patient's access, then get the
 * status fragment to show in a component host.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IInfectionControlComponentAPI extends IComponentAPI {
    /**
     * The fragment method does not repeat this check, so callers consult it before asking for the
     * fragment.
     */
    ComponentAccessResult hasAccessForCovidStatus(@NonNull PatientContext patientContext);

    /**
     * The status screen, to be shown in a host that implements IComponentHost.
     */
    Fragment getCovidStatusFragment(@NonNull PatientContext patientContext, boolean hasLabDetailSecurity, String title);
}
