/*
 * Models one patient's infection-control status as parsed from the server. Gson fills each private
 * field from the JSON key named in its @SerializedName, and the public methods expose those fields
 * or derive values from them. loadStatus builds the web service request that yields this type, and
 * InfectionControlViewModel attaches listeners, runs it and publishes the result. The vaccine
 * helpers scan administeredVaccines, hasDefinitiveTestResult scans supportingTestResults, and
 * several getters replace a missing value with a default so callers can skip null checks. Date
 * fields stay as server strings and are parsed each time their getter is called.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.WebServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PatientInfectionControlStatus implements Serializable {


    public static WebService<PatientInfectionControlStatus> loadStatus(PatientContext patientContext) {
        // The caller attaches complete and error listeners and then calls run on the returned
        // WebService, as InfectionControlViewModel does.
        return WebServiceProvider.getInstance().getPatientInfectionControlStatus(patientContext, "Android", true);
    }

    /**
     * Returns true at the first dose whose isAdministered is true. A null or empty list, or a list
     * with no administered dose, gives false.
     */
    public boolean hasAdministeredVaccine() {
        if (administeredVaccines != null && !administeredVaccines.isEmpty()) {
            for (VaccineDose dose : administeredVaccines) {
                if (dose.isAdministered()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks only at isCompleted, so a dose that is administered but not completed still counts as
     * pending. A null or empty list gives false, meaning nothing is pending.
     */
    public boolean hasPendingVaccine() {
        if (administeredVaccines != null && !administeredVaccines.isEmpty()) {
            for (VaccineDose dose : administeredVaccines) {
                if (!dose.isCompleted()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the raw vaccineStatus field, which stays null when the response omits that key.
     */
    public boolean hasVaccineStatus() {
        return getVaccineStatus() != null;
    }

    /**
     * Counts doses that are both required and completed, and expects administeredVaccines to be
     * present. For example, the doses (required, completed), (required, not completed) and (not
     * required, completed) give a count of 1.
     */
    public int countCompletedVaccines() {
        int count = 0;
        for (VaccineDose dose : administeredVaccines) {
            if (dose.isRequired() && dose.isCompleted()) {
                count++;
            }
        }

        return count;
    }

    public boolean isPendingPatientUpdate() {
        return hasPendingPatientUpdate;
    }

    public boolean showsVaccineGreenLight() {
        return showVaccineGreenLight;
    }

    /**
     * Tests the screening link field, not screeningStatusDescription. A response with a
     * description but a blank or missing link therefore returns false.
     */
    public boolean hasScreeningDescription() {
        return !StringUtils.isNullOrWhiteSpace(getScreeningEpicLink());
    }

    /**
     * Only Detected and NotDetected count as definitive. Any other status, such as Pending or
     * Unknown, is skipped, and a null or empty list gives false.
     */
    public boolean hasDefinitiveTestResult() {
        if (supportingTestResults != null && !supportingTestResults.isEmpty()) {
            for (SupportingTestResult testResult : supportingTestResults) {
                if (testResult.getStatus() == TestingStatus.Detected || testResult.getStatus() == TestingStatus.NotDetected) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dose totals come straight from the server and are not derived from the administeredVaccines
     * list.
     */
    @SerializedName(value = "VaccineDosesRequired")
    private int vaccineDosesRequired;

    @SerializedName(value = "VaccineDosesAdministered")
    private int vaccineDosesAdministered;

    @SerializedName(value = "PatientDisplayName")
    private String patientDisplayName;

    /**
     * Kept as the server's date string, which getPatientDob parses on each call.
     */
    @SerializedName(value = "PatientDOB")
    private String patientDob;

    /**
     * Gson leaves this null when the key is missing, which is why the has helpers check for null
     * before iterating.
     */
    @SerializedName(value = "AdministeredVaccines")
    private List<VaccineDose> administeredVaccines;

    @SerializedName("NonScoredScreeningStatus")
    private NonScoredScreeningStatus nonScoredScreeningStatus;

    @SerializedName(value = "VaccineStatus")
    private VaccineStatus vaccineStatus;

    /**
     * Server date string, parsed by getNextVaccineDueDate on every call.
     */
    @SerializedName(value = "NextVaccineDueDate")
    private String nextVaccineDueDate;

    @SerializedName(value = "HasPendingPatientUpdate")
    private boolean hasPendingPatientUpdate;

    @SerializedName("ShowVaccineGreenLight")
    private boolean showVaccineGreenLight;

    /**
     * Scanned by hasDefinitiveTestResult, and may be null when the key is absent.
     */
    @SerializedName("SupportingTestResults")
    private List<SupportingTestResult> supportingTestResults;

    @SerializedName("HasMoreResults")
    private boolean hasMoreResults;

    @SerializedName(value = "TestingStatus")
    private TestingStatus testingStatus;

    @SerializedName("ScreeningStatus")
    private ScreeningStatus screeningStatus;

    @SerializedName(value = "ScreeningStatusDescription")
    private String screeningStatusDescription;

    /**
     * Read through getScreeningEpicLink and checked by hasScreeningDescription for non-blank
     * content.
     */
    @SerializedName(value = "ScreeningEpicHttp")
    private String screeningEpicLink;

    @SerializedName("ScreeningAnswerDateISO")
    private String screeningAnswerDateIso;

    @SerializedName("ScreeningAnswerHoursAgo")
    private int screeningAnswerHoursAgo;

    @SerializedName("PreviousScreeningSubmissions")
    private List<PreviousScreeningSubmission> previousScreeningSubmissions;

    @SerializedName(value = "VaccineQuestionnaireEpicHttp")
    private String vaccineQuestionnaireLink;

    @SerializedName(value = "ResourceLinks")
    private List<ResourceLink> resourceLinks;

    @SerializedName(value = "EmergencyPhoneNumber")
    private String emergencyPhoneNumber;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;

    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo vaccineStatusOrganization;

    /**
     * vaccinePdfInfo and queryInfo also have setters, so code can replace them after the response
     * has been parsed.
     */
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    @SerializedName("CanDownloadPDF")
    private boolean canDownloadPdf;

    @SerializedName("QueryInfo")
    private VaccineQueryResult queryInfo;

    public PEOrganizationInfo getVaccineStatusOrganizationInfo() {
        return vaccineStatusOrganization;
    }

    @SerializedName("CanReconcileDirectly")
    private boolean canReconcileDirectly;

    public List<PreviousScreeningSubmission> getPreviousScreeningSubmissions() {
        return previousScreeningSubmissions;
    }

    public List<SupportingTestResult> getSupportingTestResults() {
        return supportingTestResults;
    }

    public String getScreeningStatusDescription() {
        return screeningStatusDescription;
    }

    public ScreeningStatus getScreeningStatus() {
        return screeningStatus;
    }

    public TestingStatus getTestingStatus() {
        return testingStatus;
    }

    public String getScreeningEpicLink() {
        return screeningEpicLink;
    }

    public List<VaccineDose> getAdministeredVaccines() {
        return administeredVaccines;
    }

    public Date getNextVaccineDueDate() {
        return DateUtil.getDateFromServerDateFormat(nextVaccineDueDate);
    }

    public VaccineStatus getVaccineStatus() {
        return vaccineStatus;
    }

    /**
     * The vaccination health-card banner read by getVaccinationBanner. The organization shown for
     * vaccine status is vaccineStatusOrganization.
     */
    @SerializedName("VaccinationHealthCardBanner")
    private HealthCardBanner vaccinationHealthCardBanner;

    /**
     * Exposed through getTestResultBanner, which turns null into HealthCardBanner.NoBanner.
     */
    @SerializedName("TestResultHealthCardBanner")
    private HealthCardBanner testResultHealthCardBanner;

    public String getPatientDisplayName() {
        return patientDisplayName;
    }

    public Date getPatientDob() {
        return DateUtil.getDateFromServerDateFormat(patientDob);
    }

    public List<ResourceLink> getResourceLinks() {
        return resourceLinks;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public int getVaccineDosesAdministered() {
        return vaccineDosesAdministered;
    }

    public int getVaccineDosesRequired() {
        return vaccineDosesRequired;
    }

    public String getVaccineQuestionnaireLink() {
        return vaccineQuestionnaireLink;
    }

    public String getEmergencyPhoneNumber() {
        return emergencyPhoneNumber;
    }

    public int getScreeningAnswerHoursAgo() {
        return screeningAnswerHoursAgo;
    }

    public HealthCardBanner getTestResultBanner() {
        return testResultHealthCardBanner != null ? testResultHealthCardBanner : HealthCardBanner.NoBanner;
    }

    public HealthCardBanner getVaccinationBanner() {
        return vaccinationHealthCardBanner != null ? vaccinationHealthCardBanner : HealthCardBanner.NoBanner;
    }

    public NonScoredScreeningStatus getNonScoredScreeningStatus() {
        // A missing non-scored status is reported as ScreenedError rather than null, so callers
        // can switch on the result directly.
        return nonScoredScreeningStatus != null ? nonScoredScreeningStatus : NonScoredScreeningStatus.ScreenedError;
    }

    @SerializedName("HealthWalletLink")
    private ResourceLink healthWalletLink;

    public ResourceLink getHealthWalletLink() {
        return healthWalletLink;
    }

    /**
     * InfectionControlUtils combines these two flags with the patient's IMMUNIZATIONS and
     * LABDETAILS security points respectively, to decide which detail views can open.
     */
    @SerializedName("VaccinationHealthCardAvailable")
    private boolean vaccinationHealthCardAvailable;

    @SerializedName("TestResultHealthCardAvailable")
    private boolean testResultHealthCardAvailable;

    public VaccinePdfInfo getVaccinePdfInfo() {
        return vaccinePdfInfo;
    }

    public void setVaccinePdfInfo(VaccinePdfInfo vaccinePdfInfo) {
        this.vaccinePdfInfo = vaccinePdfInfo;
    }

    public boolean isVaccinationHealthCardAvailable() {
        return vaccinationHealthCardAvailable;
    }

    public boolean isTestResultHealthCardAvailable() {
        return testResultHealthCardAvailable;
    }

    public boolean canDownloadPdf() {
        return canDownloadPdf;
    }

    public VaccineQueryResult getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(VaccineQueryResult queryResult) {
        queryInfo = queryResult;
    }

    public boolean canReconcileDirectly() {
        return canReconcileDirectly;
    }


}
