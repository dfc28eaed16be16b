/*
 * Builds request maps and wraps them in WebService objects for three endpoints: infection-control
 * status, the vaccination record document and the registry query. Every map starts from
 * patientRequest, which puts the patient's WPR id under "PatientID". Each method then adds its own
 * keys and names the class the answer is parsed into. One shared instance is reached through
 * getInstance.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.status.DocumentResult;
import com.brivitra.patientengagement.infectioncontrol.status.PatientInfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.status.VaccineStatusResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the infection-control web service calls. Each call names the patient by WPR id; the
 * caller sets the listeners and runs it.
 */
public class WebServiceProvider {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final WebServiceProvider sInstance = new WebServiceProvider();

    private static final String STATUS_PATH = "_2020/infectioncontrol/status";
    private static final String DOCUMENT_PATH = "_2020/infectioncontrol/vaccinationrecord";
    private static final String QUERY_PATH = "_2020/infectioncontrol/registryquery";

    public static WebServiceProvider getInstance() {
        return sInstance;
    }

    /**
     * The resulting request holds PatientID, Platform and IncludeDetails, and its answer is parsed
     * as a PatientInfectionControlStatus.
     */
    public WebService<PatientInfectionControlStatus> getPatientInfectionControlStatus(PatientContext patientContext, String platform, boolean includeDetails) {
        Map<String, Object> request = patientRequest(patientContext);
        request.put("Platform", platform);
        request.put("IncludeDetails", includeDetails);
        return new WebService<>(patientContext, STATUS_PATH, request, PatientInfectionControlStatus.class);
    }

    /**
     * Asks for the vaccination record document; the answer says whether it is still being
     * generated, so the caller asks again until it is.
     */
    public WebService<DocumentResult> getDocumentService(PatientContext patientContext, boolean isExternal, String organizationId) {
        Map<String, Object> request = patientRequest(patientContext);
        request.put("IsExternal", isExternal);
        request.put("OrganizationID", organizationId);
        return new WebService<>(patientContext, DOCUMENT_PATH, request, DocumentResult.class);
    }

    /**
     * Polls the immunization registry query, or with submit, asks for a new one.
     */
    public WebService<VaccineStatusResponse> getCovidQueryService(PatientContext patientContext, boolean submit) {
        // Polling and submitting share one path; only the Submit flag tells them apart.
        Map<String, Object> request = patientRequest(patientContext);
        request.put("Submit", submit);
        return new WebService<>(patientContext, QUERY_PATH, request, VaccineStatusResponse.class);
    }

    /**
     * Builds a fresh map on each call, so keys added for one request never leak into another.
     */
    private static Map<String, Object> patientRequest(PatientContext patientContext) {
        Map<String, Object> request = new HashMap<>();
        request.put("PatientID", patientContext.getPatient().getWPRID());
        return request;
    }
}
