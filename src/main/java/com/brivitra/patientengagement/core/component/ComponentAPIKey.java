/*
 * Enumerates one identifier per component API, and the language keeps each constant distinct; the
 * shown code attaches no data or behaviour to any of them.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Forces each Component to have a unique key.
 */
public enum ComponentAPIKey {
    /**
     * Declaration order sets ordinal(), so inserting a constant mid-list shifts every later
     * constant's ordinal.
     */
    MyChartRef,
    MyChartNow,
    ShareEverywhere,
    ToDo,
    Questionnaires,
    QuestionnairesBridging,
    EducationWebView,
    Appointment,
    TrackMyHealth,
    HomePage,
    CareTeam,
    HappeningSoon,
    Authentication,
    ProblemList,
    Education,
    HealthSummaryBridging,
    PreventiveCare,
    TestResults,
    TestResultDetail,
    Medications,
    MedicationsBridging,
    HappyTogether,
    HappyTogetherOrgPopup,
    Application,
    DeepLinkManager,
    InfectionControl,
    SharingHub,
    UpcomingOrders,
    Messages,
    NativeMessages,
    WebUploadBridging,
    ContinuingCare
}
