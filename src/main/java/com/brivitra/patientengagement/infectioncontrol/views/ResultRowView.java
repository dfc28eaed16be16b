/*
 * Fills a status row for the latest screening with the server's description text, a clipboard icon
 * and no date.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.ScreeningStatus;

/**
 * The screening row: the latest screening's description, in the alert colour for a risk or a
 * positive test.
 */
public class ResultRowView extends CovidStatusRowView {
    public ResultRowView(Context context) {
        super(context);
    }

    public void bind(PatientInfectionControlStatus status, IPETheme theme) {
        ScreeningStatus screening = status.getScreeningStatus();
        // Medium risk, high risk and a positive test count as alerts. Low risk, no score, not
        // screened and a null status use the theme tint, or null when there is no theme.
        boolean alert = screening == ScreeningStatus.ScreenedMediumRisk || screening == ScreeningStatus.ScreenedHighRisk
                || screening == ScreeningStatus.ScreenedPositiveTest;
        Integer color = alert ? CovidStatusRowView.alertColor
                : theme != null ? theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR) : null;
        bindStatus(status.getScreeningStatusDescription(), null, R.drawable.clipboard_with_check, color);
    }
}
