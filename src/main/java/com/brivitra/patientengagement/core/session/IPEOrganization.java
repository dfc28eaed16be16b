package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Per-organization settings, branding and text used by the shared patient-engagement screens. Only
 * the two SAML cookie methods have defaults; every other method must be implemented.
 */
public interface IPEOrganization
{
    /**
     * Get a unique organization identifier
     */
    public String getIdentifier();

    /**
     * Get the title of the MyChart authentication service (ex: MyChart, MyChart Dogfood, MyChart UAT, etc.)
     */
    public String getMyChartBrandName();

    /**
     * Get the website name for this organization
     * @return The website name for this organization
     */
    String getWebsiteName();

    /**
     * Get the list of allowed hosts for this organization.
     * @return The list of allowed hosts for this organization.
     */
    ArrayList<String> getOrganizationAllowedHosts();

    /**
     * Gets the base image url path for this org.
     * @return The base image url path to use when constructing image urls
     */
    String getBaseImageUrlPath();

    /**
     * Checks the availability of a feature given a feature id
     *
     * @param feature Desired feature
     * @return boolean True if the feature is available, false otherwise.
     */
    public boolean isFeatureAvailable(SupportedFeature feature);

    /**
     * Gets an instance of IPETheme to be used and passed to functions when text, images, actions, etc. require theme based information.
     */
    IPETheme getTheme();

    /**
     * Gives information about whether the homepage onboarding should be suppressed or not.
     */
    boolean shouldSuppressHomepageOnboarding(Context context);

    /**
     * Get a Bitmap of a brand logo art
     * @param context The context associated with the current application lifecycle.
     * @param imageLoaderListener The listener to notify on completion of the image loading.
     * @param isLargeBrand Specifies the brand desired: if true, use a large brand logo image,
     *                     if false, use a small brand logo image.
     */
    void getBrandLogo(Context context, final IImageLoaderListener imageLoaderListener, final boolean isLargeBrand);

    /**
     * Get a Bitmap of a brand header
     * @param context The context associated with the current application lifecycle.
     * @param imageLoaderListener The listener to notify on completion of the image loading.
     */
    void getBrandHeader(Context context, final IImageLoaderListener imageLoaderListener);

    /**
     * Gives access to organization custom strings if they are present.
     *
     * @param context The context associated with the current application lifecycle.
     * @param identifier The OrganizationCustomString for which to retrieve the string.
     * @return Returns the string if it was found and filled, null if not
     */
    String getCustomString(Context context, OrganizationCustomString identifier);

    /**
     * Gives access to organization custom strings if they are present.
     *
     * @param context The context associated with the current application lifecycle.
     * @param identifier The OrganizationCustomStrings for which to retrieve the string.
     * @param replacements Any optional replacements that are to be done within the string itself.
     * @return Returns the string if it was found and filled, null if not
     */
    String getCustomString(Context context, OrganizationCustomString identifier, Map<String, String> replacements);

    /**
     * Custom Strings that can be retrieved by the organization object. The organization object
     * will use the enum to go find the actual value.
     */
    enum OrganizationCustomString {
        /**
         * Each constant is a key for getCustomString. That method returns null for any key the
         * organization has no text for, so callers must handle null for every one of these.
         */
        SHARE_EVERYWHERE_ADDITIONAL_TEXT,
        SHARE_EVERYWHERE,
        TEST_RESULTS_PRE_TEXT,
        TEST_RESULTS_POST_TEXT,
        LIST_SEPARATOR_PRIMARY,
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT,
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT,
        TEST_RESULTS,
        MEDICATIONS,
        QUESTIONNAIRES,
        PREVENTIVE_CARE,
        EVISIT_NAME,
        TODO,
        PREGNANCY_HUB,
        MESSAGES,
        SWITCH_PATIENTS,
        SELECT_PATIENT_TO_VIEW,
        SELECT_PATIENT_TO_VIEW_ACCESSIBILITY,
        EMERGENCY_PHONE_NUMBER,
        COVID_SCREENING_STATUS_LOW_RISK,
        COVID_SCREENING_STATUS_MEDIUM_RISK,
        COVID_SCREENING_STATUS_HIGH_RISK,
        COVID_PAST_SCREENING_STATUS_LOW_RISK,
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK,
        COVID_PAST_SCREENING_STATUS_HIGH_RISK
    }

    /**
     * Returns a list of cookie names to persist for SAML sign-ins for this organization.
     * All cookies with these names are persisted on sign-out and restored on sign-in.
     * @return An ArrayList with all the cookie names to persist.
     */
    default ArrayList<String> getSamlLoginCookiesToPersist() {
        // The default is null, not an empty list. Callers must treat null as "persist no cookies"
        // or they will throw on iteration.
        return null;
    }

    /**
     * Returns the domain to match cookies to restore against for SAML sign-ins.
     * This should be the root domain we won't log out of that contains org-specific cookies
     * we want to persist.
     * @return The domain to persist cookies for.
     */
    default String getSamlLoginDomainToUseForCookiesToPersist() {
        // The default is an empty string, not null. An organization that overrides
        // getSamlLoginCookiesToPersist will normally need to override this as well, so the cookies
        // can be matched to a domain.
        return "";
    }

}
