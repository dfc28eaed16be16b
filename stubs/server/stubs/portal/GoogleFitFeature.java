// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.util.ArrayList;
import java.util.List;

/**
 * Fitness-data links of the portal stand-in: what a patient may share and has linked
 * ("_2019/googlefit/info", in the shape the app's GoogleFitInfo reads) and saving a link to a
 * fitness account ("_2019/googlefit/savelink"), which later answers show.
 */
final class GoogleFitFeature implements PortalFeature {
    static final class Row {
        int type;
        String unit;
    }

    static final class Device {
        String name;
        String lastSync;
    }

    static final class Link {
        boolean isLinked;
        String accountName = "";
    }

    static final class Patient {
        String accountId;
        boolean allowExternalAccountLinking;
        int maxSyncDays;
        List<Row> allowedRows = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        Link link = new Link();
    }

    static final class Data {
        List<Patient> patients = new ArrayList<>();
    }

    private Data data;

    @Override
    public synchronized void reset(PortalStore store) {
        data = PortalStore.loadJson(GoogleFitFeature.class, "googlefit.json", Data.class);
    }

    @Override
    public void register(PortalServer server) {
        server.route("_2019/googlefit/info", true, this::info);
        server.route("_2019/googlefit/savelink", true, this::saveLink);
    }

    private Patient patient(PortalRequest request) {
        String accountId = request.patient() == null ? null : request.patient().accountId;
        for (Patient patient : data.patients) {
            if (patient.accountId.equals(accountId)) {
                return patient;
            }
        }
        return null;
    }

    private synchronized PortalResponse info(PortalRequest request) {
        Patient patient = patient(request);
        if (patient == null) {
            return PortalResponse.status(403, "No fitness data for this patient");
        }
        StringBuilder xml = new StringBuilder("<GoogleFitInfo>")
                .append(PortalXml.element("AllowExternalAccountLinking", patient.allowExternalAccountLinking))
                .append("<AllowedRows>");
        for (Row row : patient.allowedRows) {
            xml.append("<RowInformation>").append(PortalXml.element("Type", row.type))
                    .append(PortalXml.element("Unit", row.unit)).append("</RowInformation>");
        }
        xml.append("</AllowedRows><Devices>");
        for (Device device : patient.devices) {
            xml.append("<Device>").append(PortalXml.element("Name", device.name))
                    .append(PortalXml.element("LastSync", device.lastSync)).append("</Device>");
        }
        xml.append("</Devices><LinkInformation>").append(PortalXml.element("IsLinked", patient.link.isLinked))
                .append(PortalXml.element("AccountName", patient.link.accountName)).append("</LinkInformation>")
                .append(PortalXml.element("MaxSyncDays", patient.maxSyncDays));
        return PortalResponse.xml(xml.append("</GoogleFitInfo>").toString());
    }

    /**
     * A link needs an account name; an unlink clears it.
     */
    private synchronized PortalResponse saveLink(PortalRequest request) {
        Patient patient = patient(request);
        String linked = request.field("IsLinked");
        String accountName = request.field("AccountName");
        boolean valid = patient != null && patient.allowExternalAccountLinking
                && ("false".equals(linked) || "true".equals(linked) && accountName != null && !accountName.isEmpty());
        if (valid) {
            patient.link.isLinked = Boolean.parseBoolean(linked);
            patient.link.accountName = patient.link.isLinked ? accountName : "";
        }
        return PortalResponse.xml("<SaveGoogleFitLinkResponse>" + PortalXml.element("Success", valid) + "</SaveGoogleFitLinkResponse>");
    }
}
