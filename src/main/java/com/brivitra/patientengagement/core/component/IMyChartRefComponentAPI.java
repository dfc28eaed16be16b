/*
 * Declares a broad component contract that mixes view and Intent factories, an access check,
 * server date parsing, locale and calendar-order queries, and stored preferences for default
 * persons, secondary login prompts, login counts and the app review card.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface IMyChartRefComponentAPI extends IComponentAPI{
    /**
     * Takes fourteen positional parameters, many of them String or boolean. The compiler cannot
     * catch two swapped arguments of the same type, so keep every call site in exactly this order.
     */
    View getProviderDetailedView(Context context, String providerFullName, String headshotUrl, String providerCredText,
                                 String providerSpecialtyText, String specialtyText, boolean shouldExpand, boolean shouldShowVirtualVisitIcon,
                                 boolean providerAcceptNewPt, boolean showRequestAppointmentButton, String providerProfileURL,
                                 boolean professionalReview, String tag, String responseFileName);

    ComponentAccessResult hasAccessForHealthAdvisoryActivity(@NonNull PatientContext patientContext);

    Intent getHealthAdvisoryActivityIntent (PatientContext patientContext, Context context, String CSN, String topic, String group, String providerId);
    Intent getHealthAdvisoryScheduleAppointmentActivityIntent (PatientContext patientContext, Context context, String scheduleButtonLabel, String CSN, boolean nonBookableDepartment);

    /**
     * Parses a date string from the server's format into a Date. How a malformed string is handled
     * is left to the implementation.
     */
    Date getDateFromServerDateFormat(String dateString);

    Intent getTicketSchedulingActivityIntent(PatientContext patientSelectionContext, Context context, String ticketId);
    void invalidateAlertsForPatient(Context context);
    /**
     * Returns constants of the nested SecondaryLoginMethod enum, so adding a constant there widens
     * what implementations may return.
     */
    List<IMyChartRefComponentAPI.SecondaryLoginMethod> getAvailableSecondaryLoginMethodsToSetUp(Context context);
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        TOUCHID,
        FACEID
    }
    /**
     * The getter and setter take an organization UUID beside the wprId, so each organization can
     * hold its own default value.
     */
    String getDefaultPersonWprId(String orgUUId);
    void setDefaultPersonWprId(String orgUUId, String wprId);
    void setPreventSecondaryLoginAlert();
    void incrementLoginCounter();
    void setAppReviewCardDismiss(boolean status);
    boolean shouldDisplayAppReviewCard();
    boolean isOrderMonthWeekday();
    boolean isArabicLocale();
    Locale getLanguageLocale();
    Locale getFormatterLocale();
    String getMonitoredAppointmentCSN(Context context);
}
