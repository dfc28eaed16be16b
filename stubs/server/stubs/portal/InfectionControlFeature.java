// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Infection-control services of the portal stand-in (JSON bodies, "_2020/infectioncontrol/..."):
 * "status" (the patient's status), "registryquery" (a poll runs or advances the immunization
 * registry query, whose doses join the record when it ends with new data, the status and dose count
 * then following the administered doses; a submit files a request to review the record) and
 * "vaccinationrecord" (the vaccination record document, generated over a few requests). Pages:
 * "attachment?dcsId=" (a generated record, for a session that may open its patient) and the
 * status's resource links. Per-patient data and the accounts that open it come
 * from infectioncontrol.json.
 */
final class InfectionControlFeature implements PortalFeature {
    private static final Gson GSON = new Gson();

    static final class Query {
        String status;
        /** Polls an in-progress query takes before it ends with the outcome. */
        int pollsUntilDone;
        String outcome;
        /** The doses the registry holds; they join the record when the query ends with new data. */
        JsonArray doses = new JsonArray();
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
        server.page("attachment", this::document);
        for (String page : new String[] {"covid/clinics", "covid/testing", "covid/wallet"}) {
            server.page(page, this::resourcePage);
        }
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
                if ("CompleteNewData".equals(query.status)) {
                    JsonArray given = patient.status.getAsJsonArray("AdministeredVaccines");
                    given.addAll(query.doses);
                    int administered = 0;
                    for (JsonElement dose : given) {
                        administered += dose.getAsJsonObject().get("IsAdministered").getAsBoolean() ? 1 : 0;
                    }
                    int required = patient.status.has("VaccineDosesRequired") ? patient.status.get("VaccineDosesRequired").getAsInt() : 0;
                    patient.status.addProperty("VaccineDosesAdministered", administered);
                    patient.status.addProperty("VaccineStatus", administered < required ? "InProgress" : "Completed");
                }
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

    /** The generated vaccination record with the id, for a session that may open its patient. */
    private synchronized PortalResponse document(PortalRequest request) {
        PortalStore.Session session = request.store().authorize(request.header("Authorization"));
        if (session == null) {
            return PortalResponse.status(401, "Authorization refused");
        }
        String id = ContinuingCareFeature.parameter(request.query(), "dcsId");
        for (PortalStore.Patient access : session.account.accesses()) {
            PatientData patient = data.patients.get(access.accountId);
            if (patient != null && patient.record != null && patient.record.documentId.equals(id)
                    && patient.record.requests >= patient.record.requestsUntilGenerated) {
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Vaccination record</title></head><body><h1>")
                        .append(ContinuingCareFeature.escape(access.name)).append("</h1><ul>");
                for (JsonElement dose : patient.status.getAsJsonArray("AdministeredVaccines")) {
                    JsonObject given = dose.getAsJsonObject();
                    html.append("<li>").append(ContinuingCareFeature.escape(given.get("Name").getAsString() + ", " + given.get("AdministeredDate").getAsString())).append("</li>");
                }
                return PortalResponse.html(html.append("</ul></body></html>").toString());
            }
        }
        return PortalResponse.status(404, "No document " + id);
    }

    /** A resource link (or the wallet link) of a patient's status, as a plain page with its title. */
    private synchronized PortalResponse resourcePage(PortalRequest request) {
        for (PatientData patient : data.patients.values()) {
            JsonArray links = patient.status.getAsJsonArray("ResourceLinks").deepCopy();
            links.add(patient.status.get("HealthWalletLink"));
            for (JsonElement link : links) {
                if (link.isJsonObject() && link.getAsJsonObject().get("Url").getAsString().endsWith(request.route())) {
                    String title = ContinuingCareFeature.escape(link.getAsJsonObject().get("Title").getAsString());
                    return PortalResponse.html("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
                }
            }
        }
        return PortalResponse.status(404, "No such page: " + request.route());
    }

    private static PortalResponse json(JsonObject object) {
        return PortalResponse.status(200, GSON.toJson(object)).header("Content-Type", "application/json");
    }
}
