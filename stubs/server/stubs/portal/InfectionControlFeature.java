// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Infection-control services of the portal stand-in (JSON bodies, "_2020/infectioncontrol/..."):
 * "status" (the patient's status), "registryquery" (a poll runs or advances the immunization
 * registry query; a submit files a request to review the record) and "vaccinationrecord" (the
 * vaccination record document, generated over a few requests). Per-patient data and the
 * accounts that open it come from infectioncontrol.json.
 */
final class InfectionControlFeature implements PortalFeature {
    private static final Gson GSON = new Gson();

    static final class Query {
        String status;
        /** Polls an in-progress query takes before it ends with the outcome. */
        int pollsUntilDone;
        String outcome;
        boolean canRetry = true;
        boolean enabled = true;
        int polls;
    }

    static final class Record {
        /** Requests before the document is generated. */
        int requestsUntilGenerated;
        String documentId;
        int requests;
    }

    static final class PatientData {
        JsonObject status;
        Query query;
        Record record;
        boolean pendingUpdate;
    }

    static final class Data {
        List<PortalStore.Account> accounts = new ArrayList<>();
        Map<String, PatientData> patients = new HashMap<>();
    }

    private Data data;

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(InfectionControlFeature.class, "infectioncontrol.json", Data.class);
        for (PortalStore.Account account : data.accounts) {
            store.addAccount(account);
        }
    }

    @Override
    public void register(PortalServer server) {
        server.route("_2020/infectioncontrol/status", true, request -> answer(request, "status"));
        server.route("_2020/infectioncontrol/registryquery", true, request -> answer(request, "registryquery"));
        server.route("_2020/infectioncontrol/vaccinationrecord", true, request -> answer(request, "vaccinationrecord"));
    }

    private synchronized PortalResponse answer(PortalRequest request, String service) {
        JsonObject body = GSON.fromJson(request.body(), JsonObject.class);
        String patientId = body == null || !body.has("PatientID") ? null : body.get("PatientID").getAsString();
        boolean allowed = false;
        for (PortalStore.Patient patient : request.account().accesses()) {
            allowed |= patient.accountId.equals(patientId);
        }
        if (!allowed) {
            return PortalResponse.status(403, "No access to patient " + patientId);
        }
        PatientData patient = data.patients.get(patientId);
        if (patient == null) {
            return PortalResponse.status(404, "No infection-control record for " + patientId);
        }
        switch (service) {
            case "status":
                return json(status(patient));
            case "registryquery":
                return registryQuery(patient, body.has("Submit") && body.get("Submit").getAsBoolean());
            default:
                return vaccinationRecord(patient, body);
        }
    }

    private JsonObject status(PatientData patient) {
        JsonObject status = patient.status.deepCopy();
        status.addProperty("HasPendingPatientUpdate", patient.pendingUpdate);
        if (patient.query != null) {
            status.add("QueryInfo", queryInfo(patient.query));
        }
        if (patient.record != null && patient.record.requests >= patient.record.requestsUntilGenerated) {
            JsonObject pdf = new JsonObject();
            pdf.addProperty("DocumentId", patient.record.documentId);
            status.add("VaccinePdfInfo", pdf);
        }
        return status;
    }

    private static JsonObject queryInfo(Query query) {
        JsonObject info = new JsonObject();
        info.addProperty("Status", query.status);
        info.addProperty("CanRetry", query.canRetry);
        info.addProperty("IsQueryEnabled", query.enabled);
        return info;
    }

    private PortalResponse registryQuery(PatientData patient, boolean submit) {
        Query query = patient.query;
        if (query == null || !query.enabled) {
            return PortalResponse.status(400, "The registry query is not enabled");
        }
        if (submit) {
            patient.pendingUpdate = true;
        } else if ("InProgress".equals(query.status)) {
            if (++query.polls >= query.pollsUntilDone) {
                query.status = query.outcome;
            }
        } else if (query.canRetry && !"CompleteNewData".equals(query.status)) {
            query.status = "InProgress";
            query.polls = 0;
        }
        JsonObject answer = new JsonObject();
        answer.add("QueryResult", queryInfo(query));
        return json(answer);
    }

    private PortalResponse vaccinationRecord(PatientData patient, JsonObject body) {
        JsonObject organization = patient.status.getAsJsonObject("VaccineStatusOrganizationInfo");
        if (patient.record == null || organization == null || !body.has("OrganizationID")
                || !organization.get("OrganizationID").getAsString().equals(body.get("OrganizationID").getAsString())) {
            return PortalResponse.status(400, "No vaccination record at that organization");
        }
        JsonObject answer = new JsonObject();
        if (++patient.record.requests < patient.record.requestsUntilGenerated) {
            answer.addProperty("Status", "GeneratingDocument");
        } else {
            answer.addProperty("Status", "DocumentGenerated");
            answer.addProperty("DocumentId", patient.record.documentId);
        }
        return json(answer);
    }

    private static PortalResponse json(JsonObject object) {
        return PortalResponse.status(200, GSON.toJson(object)).header("Content-Type", "application/json");
    }
}
