package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import java.util.ArrayList;

/**
 * Every Continuing Care screen is a MyChart web view that shows the Finish Later button style.
 */
public class ContinuingCareComponentAPI implements IContinuingCareComponentAPI {
    /**
     * Returns the Continuing Care UI Fragment.
     *
     * @param encounterContext the context for the patient.
     * @param context the Android context.
     * @param title the title of the screen.
     * @return a new Continuing Care Fragment.
     */
    @Override
    public Fragment getContinuingCareFragment(@NonNull EncounterContext encounterContext, @NonNull Context context, @NonNull String title) {
        // The listener is built from the same encounter context that the web view loads, so both
        // refer to the same patient and encounter.
        ContinuingCareWebListener listener = ContinuingCareWebListener.create(encounterContext);
        // The title argument is used as given; the context argument is not used here.
        return MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(encounterContext, encounterContext, "continuingcare", null),
                listener,
                title,
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    /**
     * Returns the Continuing Care UI Fragment for the view given by the epichttp value.
     *
     * @param encounterContext the context for the patient.
     * @param context used to load the screen title.
     * @param epicHttpValue value that indicates which view of Continuing Care to show.
     * @return a new Continuing Care Fragment.
     */
    @Override
    public Fragment getOpenListFragment(@NonNull EncounterContext encounterContext, @NonNull Context context, @NonNull String epicHttpValue) {
        // The epichttp value is the only parameter of the "handleepichttp" page, and it chooses
        // which view opens. The title is always the fixed Continuing Care activity title.
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("epichttp", epicHttpValue));
        return MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(encounterContext, encounterContext, "handleepichttp", parameters),
                new OpenListWebListener(),
                context.getString(R.string.wp_continuingcare_activity_title),
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    /**
     * Returns whether the user has access to the Continuing Care screen.
     * Checks authentication, the patient's security point and server feature support.
     *
     * @param encounterContext the context for the patient.
     * @return whether the user has access to the Continuing Care screen.
     */
    @SuppressWarnings({"ConstantConditions", "SimplifiableIfStatement"})
    @Override
    public ComponentAccessResult hasAccessForContinuingCare(@NonNull EncounterContext encounterContext) {
        // Checks run in order: a missing organization or patient is reported as NOT_AUTHENTICATED
        // before security or server support is checked.
        IPEOrganization org = encounterContext.getOrganization();
        IPEPatient patient = encounterContext.getPatient();
        if (org == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        else if (patient.hasSecurityPoint("DenyContinuingCare")) {
            // The DenyContinuingCare security point blocks access even when the server supports
            // the feature.
            return ComponentAccessResult.MISSING_SECURITY;
        }
        else if (!org.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            // Continuing Care is shown only through web views, so the organization must report
            // MOBILE_OPTIMIZED_WEB support.
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
