package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Education Component ABC
 * Allows creation of fragments that display education content.
 */
public interface IEducationComponentAPI extends IComponentAPI {
    /**
     * Runnable Event Key setup for Education for when the education point is added as completed or incomplete.
     */
    String EDUCATION_POINT_STATUS_UPDATE = "EDUCATION_POINT_STATUS_UPDATE";

    /**
     * Returns whether patient has access to the Education activity.
     */
    ComponentAccessResult hasAccessForEducationActivity(final PatientContext patientSelectionContext);

    /**
     * Returns the MyChart Web View for the Educational Materials Screen.
     * This screen displays the Education Content from 1 Education Instance.
     * @param patientSelectionContext the selected patient context.
     * @param educationGroupId an Education Group ID.
     * @param educationItemIdNullable an Education Item ID.
     * @param educationTopicHpfNameNullable an Education Topic's HPF Name.
     * @param educationType the Education Type from the EducationMetaData.
     * @param maybeThisIsInpatientEducationNullable an indicator if this is inpatient education or not.
     * @param buttonStyle the button style of the web view.
     * @param epicHttpLocationNullable the epichttp parameter.
     * @return the MyChart Web View for the Educational Materials Screen.
     */
    MyChartWebViewFragment getEducationFragment(@NonNull PatientContext patientSelectionContext, @NonNull String educationGroupId, String educationItemIdNullable,String educationTopicHpfNameNullable
        , @NonNull String educationType, boolean maybeThisIsInpatientEducationNullable, @NonNull MyChartWebViewFragment.ButtonStyle buttonStyle, String epicHttpLocationNullable);

    /**
     * Returns whether patient has access to Inpatient Educational Materials.
     * @param encounterContext the context to check for access.
     * @return whether patient has access to Inpatient Educational Materials.
     */
    ComponentAccessResult hasAccessForInpatientEducation(@NonNull EncounterContext encounterContext);

    /**
     * Returns whether patient has access to Outpatient Educational Materials.
     * @param patientSelectionContext the selected patient context.
     * @return whether patient has access to Outpatient Educational Materials.
     */
    ComponentAccessResult hasAccessForOutpatientEducation(@NonNull PatientContext patientSelectionContext);

    /**
     * Returns the list screen for outpatient educational materials.
     * @param patientSelectionContext the selected patient context.
     * @param title the desired screen title.
     * @return the list screen for outpatient educational materials.
     */
    Fragment getOutpatientEducationTitlesFragment(@NonNull PatientContext patientSelectionContext, @NonNull String title);

    /**
     * Returns the list screen for inpatient educational materials.
     * @param encounterContext the context for the patient.
     * @param title the desired screen title.
     * @return the list screen for inpatient educational materials.
     */
    Fragment getInpatientEducationTitlesFragment(@NonNull EncounterContext encounterContext, @NonNull String title);
}
