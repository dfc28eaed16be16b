/*
 * Shows a patient's COVID vaccine status as a banner section and, where the organization allows, a
 * registry query banner below it. bind chooses the status text, subtitle, icon and dose list from
 * the vaccine status, then calls updateBanner, which picks a query banner from the stored query
 * info. loadStatus runs the query service; onQueryResult then hands new data to the listener,
 * shows a failure or default banner, or polls again every two seconds through retry while the
 * query is in progress. The default banner's buttons either reload the query or submit a request
 * through the same service with its flag set to true. showVaccineItems sets hasPendingDoses before
 * updateBanner reads it, so bind must keep that order, and query results must not arrive before
 * bind has stored vaccineInfo.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.listeners.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineDose;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineQueryResult;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineStatusResponse;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils;
import com.brivitra.patientengagement.infectioncontrol.webservice.WebServiceProvider;

import java.util.Date;
import java.util.List;

/**
 * Section for vaccine details.
 */
public class CovidVaccineStatusView extends BaseBannerView {
    /**
     * May be null; the dose views, query updates and details clicks check for it.
     */
    private InfectionControlListener callback;
    /**
     * Stored by bind. Each query result replaces its query info, and the banner methods read its
     * questionnaire link.
     */
    private PatientInfectionControlStatus vaccineInfo;
    private PatientContext patientContext;
    /**
     * Starts at zero and only grows in retry, so a view schedules at most ten delayed polls over
     * its life.
     */
    private int retryCount;
    /**
     * Starts as the plain syringe. bind replaces it only in the InProgress and Completed branches;
     * the other branches pass on whatever value it already holds.
     */
    private int iconResId = R.drawable.syringe;
    /**
     * When true, updateBanner shows the submitted-success banner ahead of every other query
     * banner.
     */
    private boolean requestSubmitted = false;
    /**
     * Set to true by showVaccineItems when any dose has a pending update or request, and nothing
     * here clears it. While true, updateBanner stops before choosing a banner from the query
     * status.
     */
    private boolean hasPendingDoses = false;

    public CovidVaccineStatusView(Context context, PatientContext patientContext, InfectionControlListener callback) {
        super(context);
        this.patientContext = patientContext;
        this.callback = callback;
        retryCount = 0;
    }

    /**
     * vaccineInfo must be non-null, because its status is read straight away.
     */
    public void bind(PatientInfectionControlStatus vaccineInfo, boolean useTransparentStyle, IPETheme theme, boolean requestSubmitted) {
        super.setTheme(theme);
        this.vaccineInfo = vaccineInfo;
        this.requestSubmitted = requestSubmitted;
        String status = null;
        String subtitle = null;
        String info = null;
        Context context = getContext();

        // Every handled branch sets the status text. The default branch hides the whole view and
        // returns before setContent and setOrg.
        switch (vaccineInfo.getVaccineStatus()) {
            case NotStarted: {
                status = getStatusText(context, vaccineInfo);
                // A patient marked NotStarted who still has recorded doses gets the dose list
                // instead of the not-started info text.
                if (this.vaccineInfo.getAdministeredVaccines().size() > 0) {
                    showVaccineItems(this.vaccineInfo.getAdministeredVaccines(), theme);
                    updateBanner();
                } else {
                    info = getContext().getString(R.string.wp_infection_control_covid_vaccine_status_not_started_subtext);
                    updateBanner();
                }
                break;
            }
            case InProgress: {
                status = getStatusText(context, vaccineInfo);
                if (vaccineInfo.getNextVaccineDueDate() != null) {
                    subtitle = getSubtitle(vaccineInfo.getNextVaccineDueDate(), vaccineInfo.getVaccineDosesAdministered(), vaccineInfo.getVaccineDosesRequired());
                }
                showVaccineItems(vaccineInfo.getAdministeredVaccines(), theme);
                // When the organization supports reconciliation and a vaccine is pending, the icon
                // becomes the yield variant and gets a warning description for screen readers.
                if (patientContext != null && patientContext.getOrganization() != null &&
                        patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) &&
                        this.vaccineInfo.hasPendingVaccine()) {
                    iconResId = R.drawable.syringe_yield;
                    iconView.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }
                updateBanner();
                break;
            }
            case Completed: {
                status = getStatusText(context, vaccineInfo);
                showVaccineItems(vaccineInfo.getAdministeredVaccines(), theme);
                if (patientContext != null && patientContext.getOrganization() != null &&
                        patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) &&
                        this.vaccineInfo.hasPendingVaccine()) {
                    iconResId = R.drawable.syringe_yield;
                    iconView.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }
                // Green light overrides any yield icon set above: it shows the check icon, uses
                // the success title colour and clears the description. updateBanner is skipped, so
                // no query banner appears.
                if (vaccineInfo.showsVaccineGreenLight()) {
                    titleView.setTextColor(BaseBannerView.successColor);
                    iconResId = R.drawable.circle_check_icon;
                    iconView.setContentDescription(null);
                } else {
                    updateBanner();
                }
                break;
            }
            case Unknown: {
                status = getStatusText(context, vaccineInfo);
                info = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_unknown_subtext);
                // Unknown shows its own warning banner and never reaches updateBanner.
                super.showSimpleBanner(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_incomplete_banner_text), BannerStyle.WARNING);
                break;
            }
            default: {
                setVisibility(GONE);
                return;
            }
        }
        super.setContent(status, subtitle, info, iconResId, null, useTransparentStyle);
        super.setOrg(vaccineInfo.getOrganizationInfo());
    }

    private static String getStatusText(Context context, PatientInfectionControlStatus vaccineInfo) {
        return getVaccineStatusText(context, vaccineInfo.getVaccineStatus(), vaccineInfo.getVaccineDosesAdministered(), vaccineInfo.getVaccineDosesRequired(), vaccineInfo.showsVaccineGreenLight());
    }

    /**
     * Example: Completed with 2 of 2 doses and green light gives the completed text filled with
     * "2" and "2". Without green light, the in-progress text is used with the same counts.
     * Statuses outside the four cases return null.
     */
    public static String getVaccineStatusText(Context context, VaccineStatus status, int dosesAdministered, int dosesRequired, boolean showsVaccineGreenLight) {
        String doses = String.valueOf(dosesAdministered);
        String requiredDoses = String.valueOf(dosesRequired);
        switch (status) {
            case Completed:
                if (showsVaccineGreenLight)
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_completed, doses, requiredDoses);
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, doses, requiredDoses);
            case InProgress:
                // With no required count, the plural form is chosen by the administered count. For
                // example, 1 dose selects the singular form and also fills in the number 1.
                if (dosesRequired > 0)
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, doses, requiredDoses);
                return context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses, dosesAdministered, dosesAdministered);
            case NotStarted:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_not_started);
            case Unknown:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_unknown);
        }
        return null;
    }

    private String getSubtitle(Date nextVaccineDueDate, int vaccineDosesAdministered, int vaccineDosesRequired) {
        String dateString = DateUtil.getDateString(nextVaccineDueDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // Example: 1 of 2 doses gives the two-dose wording with only the date. For 2 of 3 doses,
        // the general wording receives dose number "3" and the date.
        if (vaccineDosesRequired == 2 && vaccineDosesAdministered == 1) {
            return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle_two_doses, dateString);
        }
        return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle, String.valueOf(vaccineDosesAdministered + 1), dateString);
    }

    private void onQueryFailed(WebServiceFailedException e) {
        // Any service error falls back to the default banner, whose buttons can retry or submit a
        // request.
        showDefaultQuery();
    }

    private void onQueryResponse(VaccineStatusResponse vaccineStatusResponse) {
        // A null response changes nothing, so a loading banner that is showing stays up.
        if (vaccineStatusResponse != null) {
            onQueryResult(vaccineStatusResponse.getQueryResult());
        }
    }

    private void onQueryResult(VaccineQueryResult queryResult) {
        if (queryResult == null) {
            return;
        }
        // Computed before the query info is replaced, so it compares the old status with the new
        // one. This relies on the existing query info being non-null.
        boolean statusChanged = vaccineInfo.getQueryInfo().getStatus() != queryResult.getStatus();
        vaccineInfo.setQueryInfo(queryResult);
        switch (queryResult.getStatus()) {
            // New data is handed to the listener to rebuild the section. The early return skips
            // the accessibility focus below.
            case CompleteNewData:
                if (callback != null) {
                    callback.onStatusChanged(null);
                }
                return;
            case CompleteNoData:
            case NotStarted:
                showFailedQuery();
                break;
            case InProgress:
                // poll again while the query is still running, up to 10 times
                if (retryCount < 10) {
                    // The handler posts to the current thread's looper. retry raises the count
                    // before reloading, so after ten polls the count is 10, and the next
                    // InProgress result falls through to the failure banner.
                    new Handler().postDelayed(() -> retry(), 2000L);
                    break;
                }
                showFailedQuery();
                // Forced so that screen-reader focus moves to the failure banner even though the
                // status did not change.
                statusChanged = true;
                break;
            default:
                showDefaultQuery();
                break;
        }
        if (statusChanged) {
            // Focus moves to the banner only when the outcome differs, so repeated identical
            // results do not keep pulling screen-reader focus.
            bannerView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        }
    }

    private void onSubmitSuccess(VaccineStatusResponse vaccineStatusResponse) {
        // The response is not read. The banner is removed and focus goes to the title.
        super.hideBanner();
        titleView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    public void loadStatus(boolean showLoading) {
        // Returns silently without a context, patient context or user, so no banner or request is
        // started.
        if (getContext() == null || patientContext == null || patientContext.getUser() == null)
            return;

        if (showLoading)
            showLoadingBanner();

        // A false flag means query only; submitVaccineRequest passes true to the same factory.
        // Both listeners are attached before run so that no callback is missed.
        WebService<VaccineStatusResponse> webService = WebServiceProvider.getInstance().getCovidQueryService(patientContext, false);
        webService.setCompleteListener(vaccineStatusResponse -> onQueryResponse(vaccineStatusResponse));
        webService.setErrorListener(e -> onQueryFailed(e));
        webService.run();
    }

    private void onEditDetailsClick(View view) {
        if (callback != null) {
            // Editing and adding details both just ask the listener to refresh.
            callback.onRefresh();
        }
    }

    private void onAddDetailsClick(View view) {
        if (callback != null) {
            callback.onRefresh();
        }
    }

    private void onRequestFailed(WebServiceFailedException e) {
        showDefaultQuery();
    }

    private void onRequestClick(View view) {
        submitVaccineRequest();
    }

    private void onRetryClick(View view) {
        // Reloads with a visible loading banner only when the query info allows a retry; otherwise
        // it shows the failure banner.
        if (vaccineInfo.getQueryInfo() != null && vaccineInfo.getQueryInfo().canRetry()) {
            loadStatus(true);
        } else {
            showFailedQuery();
        }
    }

    private void submitVaccineRequest() {
        WebService<VaccineStatusResponse> webService = WebServiceProvider.getInstance().getCovidQueryService(patientContext, true);
        webService.setCompleteListener(vaccineStatusResponse -> onSubmitSuccess(vaccineStatusResponse));
        // A failed submission shows the default banner again, so the user can retry or resubmit.
        webService.setErrorListener(e -> onRequestFailed(e));
        webService.run();
    }

    private void retry() {
        retryCount += 1;
        // Polls without the loading banner, so the current banner stays during background retries.
        loadStatus(false);
    }

    /**
     * The guards run in priority order: registry feature, query enabled, request just submitted,
     * patient update pending, then doses present. Only a patient with no recorded or pending doses
     * reaches the status switch.
     */
    private void updateBanner() {
        if (patientContext == null) {
            return;
        }
        IPEOrganization org = patientContext.getOrganization();
        if (org == null || !org.isFeatureAvailable(SupportedFeature.COVID_REGISTRY_QUERY)) {
            return;
        }
        boolean enableRecon = vaccineInfo.getQueryInfo() != null && vaccineInfo.getQueryInfo().isQueryEnabled();
        if (!enableRecon) {
            return;
        }
        if (requestSubmitted) {
            showSubmittedSuccess();
            return;
        }
        if (vaccineInfo.isPendingPatientUpdate()) {
            showPendingRequest();
            return;
        }

        if (vaccineInfo.hasAdministeredVaccine() || hasPendingDoses) {
            return;
        }

        switch (vaccineInfo.getQueryInfo().getStatus()) {
            case CompleteNewData:
                showCompletedBanner();
                break;
            case CompleteNoData:
                showFailedQuery();
                break;
            case InProgress:
                // An in-progress query shows the loading banner and starts the polling loop
                // through onQueryResult.
                loadStatus(true);
                break;
            case Disabled:
                // Shows nothing if no questionnaire link exists.
                showEnterDetailsQuery();
                break;
            default:
                showDefaultQuery();
                break;
        }
    }

    private void showVaccineItems(List<VaccineDose> doses, IPETheme theme) {
        // Does nothing unless doses, patient context, stored status and theme are all present and
        // the list is non-empty. In that case hasPendingDoses also stays unchanged.
        if (doses != null && !doses.isEmpty() && patientContext != null && vaccineInfo != null && theme != null) {
            boolean shouldShowPendingIndicator = false;
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (VaccineDose dose : doses) {
                // Each dose gets its own item view that shares the listener and the stored status.
                VaccineItemView view = new VaccineItemView(getContext(), patientContext, vaccineInfo, callback);
                view.setDose(dose, InfectionControlUtils.canViewStatusDetails(vaccineInfo, patientContext), theme);
                layout.addView(view);
                if (dose.hasPendingUpdate() || dose.hasPendingRequest()) {
                    shouldShowPendingIndicator = true;
                    hasPendingDoses = true;
                }
            }
            super.setCustomSubtext(layout);
            IPEOrganization orgInfo = patientContext.getOrganization();
            // The pending indicator is shown once after the loop, either for an organization-level
            // pending vaccine or for any single pending dose.
            if ((orgInfo != null && orgInfo.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && vaccineInfo.hasPendingVaccine()) || shouldShowPendingIndicator) {
                super.showPendingIndicator();
            }
        }
    }

    private void showLoadingBanner() {
        super.showBannerWithProgress(
            getContext().getString(R.string.wp_infection_control_loading_query_title),
            getContext().getString(R.string.wp_infection_control_loading_query_message),
            null,
            null,
            BannerStyle.INFORMATIONAL,
            true
        );
    }

    private void showCompletedBanner() {
        super.showBanner(
            getContext().getString(R.string.wp_infection_control_success_query_title),
            getContext().getString(R.string.wp_infection_control_success_query_message),
            null,
            null,
            BannerStyle.SUCCESS
        );
        // Moves screen-reader focus to the success banner once it is shown.
        bannerView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    private void showDefaultQuery() {
        super.showBannerWithButtons(
            getContext().getString(R.string.wp_infection_control_default_query_title),
            getContext().getString(R.string.wp_infection_control_default_query_message),
            getContext().getString(R.string.wp_infection_control_query_primary_button_text),
            view -> onRetryClick(view),
            getContext().getString(R.string.wp_infection_control_query_secondary_button_text),
            view -> onRequestClick(view),
            BannerStyle.INFORMATIONAL
        );
    }

    private void showEnterDetailsQuery() {
        String link = vaccineInfo.getVaccineQuestionnaireLink();
        // Without a questionnaire link there is nothing to enter details into, so no banner is
        // shown.
        if (!StringUtils.isNullOrWhiteSpace(link)) {
            super.showBanner(
                getContext().getString(R.string.wp_infection_control_default_query_title),
                getContext().getString(R.string.wp_infection_control_recon_enter_details),
                getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                view -> onAddDetailsClick(view),
                BannerStyle.INFORMATIONAL
            );
        }
    }

    private void showPendingRequest() {
        // Uses the same text as showSubmittedSuccess but in the informational style and without
        // moving focus, for a request already pending on load.
        super.showBanner(
            getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
            getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
            null,
            null,
            BannerStyle.INFORMATIONAL
        );
    }

    private void showSubmittedSuccess() {
        super.showBanner(
            getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
            getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message),
            null,
            null,
            BannerStyle.SUCCESS
        );
        bannerView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    private void showFailedQuery() {
        String link = vaccineInfo.getVaccineQuestionnaireLink();
        String title, subtitle, primaryText;
        BannerStyle style;
        View.OnClickListener click = null;
        // With a questionnaire link, the failure banner offers a button that refreshes through the
        // listener. Without one, the text and click are null, so no button is shown.
        if (!StringUtils.isNullOrWhiteSpace(link)) {
            title = getContext().getString(R.string.wp_infection_control_failed_query_title);
            subtitle = getContext().getString(R.string.wp_infection_control_failed_query_try_again_or_enter_details);
            primaryText = getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text);
            click = view -> onEditDetailsClick(view);
            style = BannerStyle.INFORMATIONAL;
        } else {
            title = getContext().getString(R.string.wp_infection_control_failed_query_title);
            subtitle = getContext().getString(R.string.wp_infection_control_failed_query_message);
            primaryText = null;
            style = BannerStyle.INFORMATIONAL;
        }
        super.showBanner(title, subtitle, primaryText, click, style);
    }
}
