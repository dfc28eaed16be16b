/*
 * Fills a status row for one dose through bindStatus, using the dose name, a detail line and the
 * theme's tint.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineDose;

/**
 * One dose row of the vaccine section: its name, and its date when the patient may see status
 * details. A dose waiting for an update says so.
 */
public class VaccineItemView extends CovidStatusRowView {
    public VaccineItemView(Context context, PatientContext patientContext, PatientInfectionControlStatus status, InfectionControlListener listener) {
        super(context);
    }

    public void setDose(VaccineDose dose, boolean canViewStatusDetails, IPETheme theme) {
        // Hidden details give no date, but the pending check below still runs, so a pending dose
        // shows its pending text either way. For example, canViewStatusDetails false with
        // hasPendingRequest true gives the pending string, and both pending flags false gives
        // null.
        String detail = canViewStatusDetails ? DateUtil.getDateString(dose.getAdministeredDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR) : null;
        if (dose.hasPendingUpdate() || dose.hasPendingRequest()) {
            detail = getResources().getString(R.string.wp_infection_control_vaccine_dose_pending);
        }
        // Without a theme the colour passed on is null.
        Integer color = theme != null ? theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR) : null;
        bindStatus(dose.getName(), detail, R.drawable.syringe, color);
    }
}
