/*
 * Keeps one string dictionary per organization id in a static map and resolves display text from
 * it. getDictionary creates a dictionary on first use so loaders can fill it, and resetErrors
 * drops it. resolveString reads the dictionary of the organization currently set on the manager,
 * keyed by an enum constant's name. A missing entry falls back to the constant's default string
 * resource, and any replacements are then substituted. Reads and writes of the outer map hold the
 * class lock.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The organization's custom strings (the "customStrings" dictionary loaded at sign-in), with the
 * library's own text where the organization has none.
 */
public final class AccessErrorHelper {
    private static final Map<String, Map<String, String>> sDictionaries = new HashMap<>();

    private AccessErrorHelper() {
    }

    /**
     * Each type is looked up in the dictionary under its name; defaultText is the fallback (0: none).
     */
    public enum AccessErrorType {
        NO_PATIENT_ACCESS(R.string.wp_access_no_patient_access),
        GRANTED_PATIENT_ACCESS(R.string.wp_access_granted_patient_access),
        LIST_SEPARATOR_PRIMARY(R.string.wp_access_list_separator_primary),
        PCP_INDICATOR(R.string.wp_access_pcp_indicator),
        MEDICAL_ADVICE_HEADER(R.string.wp_access_medical_advice_header),
        CUSTOMER_SERVICE_HEADER(R.string.wp_access_customer_service_header),
        MED_ADVICE_TITLE(R.string.wp_access_med_advice_title),
        CUST_SVC_TITLE(R.string.wp_access_cust_svc_title),
        SHARE_EVERYWHERE_ADDITIONAL_TEXT(0),
        SHARE_EVERYWHERE(0),
        TEST_RESULTS_PRE_TEXT(0),
        TEST_RESULTS_POST_TEXT(0),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT(0),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT(0),
        TEST_RESULTS(0),
        MEDICATIONS(0),
        RX_REFILL_DETAILS_HEADER(R.string.wp_access_rx_refill_details_header),
        RX_REFILL_NO_AVAILABLE_PHARMACIES(R.string.wp_access_rx_refill_no_available_pharmacies),
        RX_REFILL_REQUEST_SUCCESS(R.string.wp_access_rx_refill_request_success),
        QUESTIONNAIRES(0),
        PREVENTIVE_CARE(0),
        EVISIT_NAME(R.string.wp_access_evisit_name),
        TODO(0),
        PREGNANCY_HUB(0),
        MESSAGES(0),
        SWITCH_PATIENTS(0),
        SELECT_PATIENT_TO_VIEW(0),
        SELECT_PATIENT_TO_VIEW_ACCESSIBILITY(0),
        EMERGENCY_PHONE_NUMBER(0),
        COVID_SCREENING_STATUS_LOW_RISK(0),
        COVID_SCREENING_STATUS_MEDIUM_RISK(0),
        COVID_SCREENING_STATUS_HIGH_RISK(0),
        COVID_PAST_SCREENING_STATUS_LOW_RISK(0),
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK(0),
        COVID_PAST_SCREENING_STATUS_HIGH_RISK(0);

        /**
         * A string resource id, or 0 when there is no fallback and the text can come only from the
         * organization's dictionary.
         */
        private final int defaultText;

        AccessErrorType(int defaultText) {
            this.defaultText = defaultText;
        }

        public static AccessErrorType getStringType(IPEOrganization.OrganizationCustomString key) {
            // Matches on the constant's name; a key with no constant of the same name here makes
            // valueOf throw IllegalArgumentException.
            return valueOf(key.name());
        }
    }

    /**
     * The dictionary of one organization, filled when its custom strings are loaded.
     */
    public static synchronized Map<String, String> getDictionary(String organizationId) {
        Map<String, String> dictionary = sDictionaries.get(organizationId);
        // The dictionary is created and stored on the first request, so the caller always gets a
        // non-null map that resolveString will later read.
        if (dictionary == null) {
            dictionary = new HashMap<>();
            sDictionaries.put(organizationId, dictionary);
        }
        return dictionary;
    }

    /**
     * Forgets an organization's strings before it is signed in to again.
     */
    public static synchronized void resetErrors(String organizationId) {
        // After removal, the next getDictionary call starts an empty map; until then resolveString
        // uses the defaults only.
        sDictionaries.remove(organizationId);
    }

    public static String resolveString(Context context, AccessErrorType type) {
        return resolveString(context, type, null);
    }

    /**
     * The current organization's text for the type, else the default; null when there is neither.
     * Each replacement key found in the text is replaced with its value.
     */
    public static String resolveString(Context context, AccessErrorType type, Map<String, String> replacements) {
        WebServer organization = MyChartManager.getOrganization();
        String text = null;
        // With no organization set, the dictionary is skipped and only the default text can apply.
        if (organization != null) {
            synchronized (AccessErrorHelper.class) {
                Map<String, String> dictionary = sDictionaries.get(organization.getOrganizationId());
                text = dictionary == null ? null : dictionary.get(type.name());
            }
        }
        // An entry in the dictionary wins even when its text is empty, because only null triggers
        // the fallback.
        if (text == null && type.defaultText != 0) {
            text = context.getString(type.defaultText);
        }
        if (text != null && replacements != null) {
            // Replacements run in the map's iteration order, and each one replaces every literal
            // occurrence. For example, "Call {n}" with {n} mapped to "5" becomes "Call 5". A null
            // replacement value makes String.replace throw.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                text = text.replace(entry.getKey(), entry.getValue());
            }
        }
        return text;
    }
}
