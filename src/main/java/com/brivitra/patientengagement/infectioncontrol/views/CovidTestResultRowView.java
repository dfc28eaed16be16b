/*
 * Row that turns a SupportingTestResult into a COVID history entry. NotDetected and Detected show
 * text, with Detected in alert red, while Pending and Unknown hide the row without binding it.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.SupportingTestResult;

public class CovidTestResultRowView extends CovidStatusRowView {
    public CovidTestResultRowView(Context context) {
        super(context);
    }

    public void bindTestResult(SupportingTestResult testResult) {
        // Every shown result uses the test-result icon; only the text and color vary by status.
        int icon = R.drawable.status_test_result;
        Integer errColor = null;
        String testStatus = null;
        switch (testResult.getStatus()) {
            case NotDetected:
                testStatus = this.getResources().getString(R.string.wp_infection_control_covid_hx_test_not_detected);
                break;
            case Detected:
                testStatus = this.getResources().getString(R.string.wp_infection_control_covid_hx_test_detected);
                errColor = CovidStatusRowView.alertColor;
                break;
            case Pending:
            case Unknown:
                this.setVisibility(View.GONE);
                return;
        }
        // The formatted test date becomes the subtext, so bindStatus hides the subtext when the
        // formatted string is blank.
        String testDate = DateUtil.getDateString(testResult.getDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        super.bindStatus(testStatus, testDate, icon, errColor);
    }
}
