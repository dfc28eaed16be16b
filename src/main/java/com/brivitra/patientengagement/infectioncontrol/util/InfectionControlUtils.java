/*
 * Shared helpers for the infection-control screens: fixed alert and OK colors, a dialog naming the
 * organization a record came from, setup of a themed warning banner, and permission checks. The
 * checks combine health-card flags from PatientInfectionControlStatus with security points on the
 * current patient. canViewStatusDetails then ORs the two specific checks together.
 */
package com.brivitra.patientengagement.infectioncontrol.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InfectionControlUtils {

    /**
     * CovidStatusRowView.alertColor takes its value from here.
     */
    public static final int alertColor = Color.parseColor("#D80000");
    /**
     * Green counterpart of alertColor, parsed once when the class loads.
     */
    public static final int okColor = Color.parseColor("#0F784A");

    /**
     * Distinguishes the vaccine and test-result categories.
     */
    public enum InfectionControlCategory implements Serializable {
        VACCINE, TEST_RESULT
    }

    /**
     * A null context returns at once. The dialog is built for the single given organization but
     * shown only when the context is a FragmentActivity; any other context leaves it unshown.
     */
    public static void showOrganizationInfoDialog(Context context, PEOrganizationInfo organizationInfo) {
        if(context == null) {
            return;
        }
        List<PEOrganizationInfo> orgList = new ArrayList<>();
        orgList.add(organizationInfo);
        DialogFragment h2gPopup = H2GDataSourceFragment.newInstance(orgList, context.getResources().getString(R.string.wp_infection_control_information_from), true, false);
        FragmentManager fm = null;
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            fm = fragmentActivity.getSupportFragmentManager();
        }
        if (fm != null) {
            h2gPopup.show(fm, "h2g_pop_up");
        }
    }

    /**
     * Sets the title, the subtext, the warning icon and its accessibility label, and then makes
     * the banner visible. The organization's WARNING_BACKGROUND_COLOR with black title text is
     * applied only when a theme exists; otherwise the layout's default colors remain.
     */
    public static void setupWarningBanner(Context context,
                                          BannerCardView bannerCardView,
                                          String title,
                                          String subtext) {
        Resources resources = context.getResources();
        bannerCardView.setBannerText(title,
                subtext,
                ResourcesCompat.getDrawable(resources, R.drawable.warning_banner_icon, null));
        bannerCardView.setupIconAx(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if(theme != null) {
            bannerCardView.setBannerColors(theme.getBrandedColor(context,IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR),
                    resources.getColor(R.color.wp_Black));
        }

        bannerCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs both the server's test-result health-card flag and the LABDETAILS security point. A
     * null context or patient returns false before status is read, but status itself must be
     * non-null.
     */
    public static boolean canViewLabDetails(PatientInfectionControlStatus status, PatientContext context) {
        if (context == null || context.getPatient() == null) {
            return false;
        }
        boolean hasSecurityPoint = context.getPatient().hasSecurityPoint("LABDETAILS");
        return status.isTestResultHealthCardAvailable() && hasSecurityPoint;
    }

    /**
     * Same shape as canViewLabDetails, using the vaccination health-card flag and the
     * IMMUNIZATIONS security point.
     */
    public static boolean canViewImmunizations(PatientInfectionControlStatus status, PatientContext context) {
        if (context == null || context.getPatient() == null) {
            return false;
        }
        boolean hasSecurityPoint = context.getPatient().hasSecurityPoint("IMMUNIZATIONS");
        return (status.isVaccinationHealthCardAvailable() && hasSecurityPoint);
    }

    /**
     * True if either detail view is allowed. For example, immunizations allowed and lab details
     * denied still gives true.
     */
    public static boolean canViewStatusDetails(PatientInfectionControlStatus status, PatientContext context) {
        return canViewImmunizations(status, context) || canViewLabDetails(status, context);
    }
}
