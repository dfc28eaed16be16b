/*
 * Row in the COVID screening history that turns a PreviousScreeningSubmission into text, icon and
 * color, and then hands them to CovidStatusRowView.bindStatus. Risk levels use
 * organization-customized strings, while positive-test and non-scored results use fixed app
 * strings. Alert red marks medium risk, high risk, a positive test and a non-scored error. A
 * NotScreened submission hides the row instead of binding it.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PreviousScreeningSubmission;

public class CovidScreeningStatusView extends CovidStatusRowView {
    public CovidScreeningStatusView(Context context) {
        super(context);
    }

    public void bindScreeningStatus(PreviousScreeningSubmission prevSubmission) {
        int icon = R.drawable.clipboard_with_check;
        // Both stay null for statuses that match no case, which leaves the row without primary
        // text and in its default color.
        String screeningStatus = null;
        Integer screeningColor = null;
        switch (prevSubmission.getScreeningStatus()) {
            case NotScreened:
                // Returns before bindStatus, so the date and icon are never set for an unscreened
                // submission.
                this.setVisibility(View.GONE);
                return;
            case ScreenedLowRisk:
                // Custom strings come from the organization of the current session context. Low
                // risk keeps the default color, while medium and high risk below also set alert
                // red.
                screeningStatus = ContextProvider.get().getContext().getOrganization().
                        getCustomString(this.getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_LOW_RISK);
                break;
            case ScreenedMediumRisk:
                screeningStatus = ContextProvider.get().getContext().getOrganization().
                        getCustomString(this.getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_MEDIUM_RISK);
                screeningColor = CovidStatusRowView.alertColor;
                break;
            case ScreenedHighRisk:
                screeningStatus = ContextProvider.get().getContext().getOrganization().
                        getCustomString(this.getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_HIGH_RISK);
                screeningColor = CovidStatusRowView.alertColor;
                break;
            case ScreenedPositiveTest:
                screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_positive_test);
                screeningColor = CovidStatusRowView.alertColor;
                break;
            // For a no-score screening the text comes from the non-scored status. Only
            // ScreenedError is colored as an alert; the reported-symptoms and exposure cases keep
            // the default color.
            case ScreenedNoScore:
                switch (prevSubmission.getNonScoredStatus()) {
                    case ScreenedError:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_no_score);
                        screeningColor = CovidStatusRowView.alertColor;
                        break;
                    case ScreenedNoSymptomsOrExposure:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_nothing_reported);
                        break;
                    case ScreenedSymptoms:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_reported);
                        break;
                    case ScreenedExposure:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_exposure_reported);
                        break;
                    case ScreenedSymptomsAndExposure:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_and_exposure_reported);
                        break;
                    case ScreenedNoRiskQuestions:
                        screeningStatus = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_no_risk_questions);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The date is formatted as medium month, day and year and becomes the subtext. The
        // clipboard icon is used for every bound state.
        String dated = DateUtil.getDateString(prevSubmission.getScreeningDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        super.bindStatus(screeningStatus, dated, icon, screeningColor);
    }

}
