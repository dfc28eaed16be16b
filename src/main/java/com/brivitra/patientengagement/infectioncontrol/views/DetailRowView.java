/*
 * Fills a status row for the lab result. It picks the text from the testing status, takes the date
 * and organization from the first supporting result, and passes the text, date, icon and colour to
 * bindStatus. The first entry of getSupportingTestResults is treated as the latest.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.status.TestingStatus;

/**
 * The lab row: the testing status with the date and source of the latest supporting result. A
 * divider follows it when the screening row comes next.
 */
public class DetailRowView extends CovidStatusRowView {
    public DetailRowView(Context context) {
        super(context);
    }

    public void bind(PatientInfectionControlStatus status, boolean hasScreening, IPETheme theme) {
        TestingStatus testing = status.getTestingStatus();
        // Detected, NotDetected and Pending each have their own string; Unknown and a null status
        // share the unknown text.
        int text = testing == TestingStatus.Detected ? R.string.wp_infection_control_covid_hx_test_detected
                : testing == TestingStatus.NotDetected ? R.string.wp_infection_control_covid_hx_test_not_detected
                : testing == TestingStatus.Pending ? R.string.wp_infection_control_covid_test_pending
                : R.string.wp_infection_control_covid_test_unknown;
        // A null or empty list gives a null date and passes a null organization to setOrg.
        SupportingTestResult latest = status.getSupportingTestResults() == null || status.getSupportingTestResults().isEmpty()
                ? null : status.getSupportingTestResults().get(0);
        String date = latest == null ? null : DateUtil.getDateString(latest.getDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // Detected always uses the alert colour, even without a theme. Other states use the
        // theme's tint, or null when no theme is set.
        Integer color = testing == TestingStatus.Detected ? CovidStatusRowView.alertColor
                : theme != null ? theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR) : null;
        bindStatus(getResources().getString(text), date, R.drawable.status_test_result, color);
        setOrg(latest == null ? null : latest.getOrganization());
        // The divider is drawn only after this row, separating it from the screening row. With
        // hasScreening false, nothing about dividers is set here.
        if (hasScreening) {
            setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.wp_divider));
            setShowDividers(SHOW_DIVIDER_END);
        }
    }
}
