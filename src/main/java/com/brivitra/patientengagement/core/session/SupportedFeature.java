/*
 * Maps the integer feature identifiers that an organization reports to named constants, which
 * callers pass to IPEOrganization.isFeatureAvailable. Each constant carries a fixed number, and
 * fromInt turns a raw number back into its constant. The numbering has gaps (for example 29, 31
 * and 42 are absent), so those values, like any other unlisted number, resolve to UNKNOWN.
 */
package com.brivitra.patientengagement.core.session;

/**
 * Use this to check for what features are enabled in a given org
 */
public enum SupportedFeature {
    UNKNOWN(0),
    SHARE_EVERYWHERE(1),
    MYC3_NOTIFICATION_SETTINGS(2),
    PATIENT_FRIENDLY_NAME(3),
    PATIENT_ENTERED_FLOWSHEETS(4),
    TO_DO(5),
    MYC3_PERSONALIZATION(6),
    MARK_HMTOPIC_COMPLETE(7),
    HAPPY_TOGETHER(8),
    HOME_PAGE(9),
    PROBLEM_LIST(10),
    PROVIDER_PHOTOS(11),
    MYC3_TIMEZONE_CUSTOMIZATION(12),
    HAPPENING_SOON(13),
    TEST_RESULTS(14),
    MOBILE_OPTIMIZED_WEB(15),
    CLINICAL_INFO(16),
    TREATMENT_TEAM(17),
    CARETEAM_SCHEDULING(18),
    ENCOUNTERSPECIFIC_MEDICATIONS(19),
    MO_DIRECT_URL(20),
    NPP_MOBILE_OPTIMIZED_WEB(21),
    EDUCATION(22),
    TWO_FACTOR_OPT_IN(23),
    HM_SCHEDULING(24),
    PATIENT_CREATED_TASK(25),
    TO_DO_PROGRESS(26),
    H2G_ACTIONS(27),
    MYC3_TASK_TYPE_NOTIFICATIONS(28),
    TREATMENT_TEAM_2019(30),
    PANEL_APPOINTMENTS(32),
    MO_MESSAGES(33),
    EXPLORE_MORE_AUDITING(34),
    MO_SHORTCUT_PERSONALIZATION(35),
    COVID_STATUS(36),
    BRANDING_PATHS_LOOKUP(37),
    MO_TO_DO_CHANGE_DETAILS(38),
    TO_DO_PERSISTENT_QUESTIONNAIRES(39),
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(40),
    UPCOMING_ORDERS(41),
    HP_REMOVE_FUN_ICONS(43),
    HOW_TO_VIDEOS(44),
    MO_PERSONAL_INFORMATION(46),
    LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT(47),
    MO_IMMUNIZATIONS(49),
    PRELOGIN_COVID_STATUS(50),
    COVID_PDF(51),
    EMMI_EDUCATION(52),
    COVID_REGISTRY_QUERY(53),
    COVID_VACCINE_RECONCILIATION(55);

    /**
     * The number a constant stands for; ordinal() differs once the numbering skips values, so use
     * getValue for lookups.
     */
    private final int value;

    SupportedFeature(int value)
    {
        this.value = value;
    }

    public int getValue(){ return this.value; }

    public static SupportedFeature fromInt(int value)
    {
        // Linear scan of all constants; since no two share a number, the first match is the only
        // one. For example, 30 yields TREATMENT_TEAM_2019.
        for (SupportedFeature item : SupportedFeature.values())
        {
            if (item.getValue() == value)
            {
                return item;
            }
        }
        // Unlisted or negative input falls back to UNKNOWN rather than null, so callers need no
        // null check.
        return SupportedFeature.UNKNOWN;
    }
}
