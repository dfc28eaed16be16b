// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appointment services of the portal stand-in: future lists (community-link post, 2014 and 2012
 * gets), details, past lists (pages by loading tracker, or by DAT), past visit summaries, the
 * pre-visit guide, confirm (by CSN or by DAT), the wait list and its offers. Data:
 * appointments.json (an account with the appointment features, and each patient's appointments by
 * account id, their dates as days from today). Confirming, wait list changes and offer answers
 * change the stored appointments, so later answers show them.
 */
final class AppointmentsFeature implements PortalFeature {
    private static final int PAST_PAGE_SIZE = 2;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    static final class Data {
        List<PortalStore.Account> accounts = new ArrayList<>();
        Organization organization;
        Map<String, Patient> patients = new HashMap<>();
    }

    static final class Organization {
        String id;
        String name;
    }

    static final class Patient {
        List<String> visitGuide = new ArrayList<>();
        List<Appointment> appointments = new ArrayList<>();
    }

    static final class Appointment {
        String csn;
        String dat;
        String visitType;
        String visitTypeId;
        int dayOffset;
        String time;
        int duration;
        String provider;
        String department;
        String address;
        String phone;
        String copay;
        String instructions;
        String nextSteps;
        /** 0: confirmable, 1: confirmed, 2: cannot be confirmed. */
        int confirmStatus;
        boolean canAddToWaitList;
        boolean onWaitList;
        boolean arrivalAllowed;
        boolean canReschedule;
        boolean cancelRequestAllowed;
        Offer offer;
    }

    static final class Offer {
        String id;
        int dayOffset;
        String time;
        boolean viewed;
    }

    private Data data;

    @Override
    public void reset(PortalStore store) {
        data = PortalStore.loadJson(AppointmentsFeature.class, "appointments.json", Data.class);
        for (PortalStore.Account account : data.accounts) {
            store.addAccount(account);
        }
    }

    @Override
    public void register(PortalServer server) {
        server.route("_2017/Visits/FutureAppointments", true, r -> futureAppointments(r, "GetFutureAppointmentsResponse"));
        server.route("_2014/Visits/FutureAppointments", true, r -> futureAppointments(r, "GetFutureAppointmentsResponse"));
        server.route("_2012/futureAppointments", true, r -> futureAppointments(r, "AppointmentListResult"));
        server.route("_2017/Visits/FutureAppointmentDetails", true, this::appointmentDetails);
        server.route("_2014/Visits/FutureAppointmentDetails", true, this::appointmentDetails);
        server.route("_2017/Visits/PastAppointments", true, this::pastAppointmentsByTracker);
        server.route("appointments/past", true, this::pastAppointmentsByDat);
        server.route("_2017/Visits/PastAppointmentDetails", true, this::pastAppointmentDetails);
        server.route("encounter", true, this::encounter);
        server.route("_2017/visits/guide", true, this::visitGuide);
        server.route("_2019/confirmAppointment", true, this::confirm);
        server.route("confirmAppointment", true, this::confirmByDat);
        server.route("_2014/Visits/AddAppointmentToWaitList", true, this::updateWaitList);
        server.route("_2014/Visits/RespondToOffer", true, this::respondToOffer);
        server.route("_2014/Visits/MarkOffersAsViewed", true, this::markOffersViewed);
    }

    //region lists and details
    private PortalResponse futureAppointments(PortalRequest request, String root) {
        List<String> categories = request.field("visitCategoryList") == null ? null
                : Arrays.asList(request.field("visitCategoryList").split(","));
        StringBuilder appointments = new StringBuilder();
        StringBuilder waitList = new StringBuilder();
        for (Appointment appointment : appointments(request, true)) {
            if (categories != null && !categories.contains(String.valueOf(category(appointment)))) {
                continue;
            }
            appointments.append(appointmentXml(request, appointment));
            if (appointment.onWaitList) {
                waitList.append("<WaitListEntry>").append(PortalXml.element("CSN", appointment.csn));
                if (appointment.offer != null) {
                    waitList.append("<Offer>").append(PortalXml.element("ID", appointment.offer.id))
                            .append(PortalXml.element("DateTime", dateTime(appointment.offer.dayOffset, appointment.offer.time)))
                            .append(PortalXml.element("IsViewed", appointment.offer.viewed)).append("</Offer>");
                }
                waitList.append("</WaitListEntry>");
            }
        }
        return PortalResponse.xml(open(request, root) + "<Appointments>" + appointments + "</Appointments><WaitListEntries>"
                + waitList + "</WaitListEntries></" + root + ">");
    }

    private PortalResponse appointmentDetails(PortalRequest request) {
        Appointment appointment = find(request, request.field("CSN"), null);
        if (appointment == null) {
            return PortalResponse.status(404, "No appointment " + request.field("CSN"));
        }
        return PortalResponse.xml(open(request, "GetFutureAppointmentDetailsResponse") + appointmentXml(request, appointment)
                + "</GetFutureAppointmentDetailsResponse>");
    }

    /**
     * One page of past appointments, newest first, from the tracker's next item; a page with more
     * after it is answered 206 (Partial Content).
     */
    private PortalResponse pastAppointmentsByTracker(PortalRequest request) {
        List<Appointment> past = appointments(request, false);
        int start = indexOf(past, request.field("NextItemID"));
        int end = Math.min(past.size(), start + PAST_PAGE_SIZE);
        boolean more = end < past.size();
        StringBuilder xml = new StringBuilder(open(request, "GetPastAppointmentsResponse")).append("<Appointments>");
        for (Appointment appointment : past.subList(start, end)) {
            xml.append(appointmentXml(request, appointment));
        }
        xml.append("</Appointments><NextAppointmentMap><IncrementalLoadingTracker>").append(organizationXml("Organization"))
                .append(PortalXml.element("NextItemID", more ? past.get(end).dat : ""))
                .append(PortalXml.element("Done", !more)).append(PortalXml.element("SecondaryNextItemID", ""))
                .append(PortalXml.element("SecondaryDone", true))
                .append("</IncrementalLoadingTracker></NextAppointmentMap></GetPastAppointmentsResponse>");
        return more ? PortalResponse.status(206, xml.toString()).header("Content-Type", "text/xml; charset=utf-8")
                : PortalResponse.xml(xml.toString());
    }

    /**
     * One page of past appointments, newest first, from the DAT in the path; LoadMoreDAT names the
     * next page's first appointment.
     */
    private PortalResponse pastAppointmentsByDat(PortalRequest request) {
        List<Appointment> past = appointments(request, false);
        int start = indexOf(past, request.segments().isEmpty() ? null : request.segments().get(0));
        int end = Math.min(past.size(), start + PAST_PAGE_SIZE);
        StringBuilder xml = new StringBuilder(open(request, "PastAppointmentsResponse"));
        for (Appointment appointment : past.subList(start, end)) {
            xml.append(appointmentXml(request, appointment));
        }
        if (end < past.size()) {
            xml.append(PortalXml.element("LoadMoreDAT", past.get(end).dat));
        }
        return PortalResponse.xml(xml.append("</PastAppointmentsResponse>").toString());
    }

    private PortalResponse pastAppointmentDetails(PortalRequest request) {
        Appointment appointment = find(request, null, request.field("DAT"));
        if (appointment == null) {
            return PortalResponse.status(404, "No visit " + request.field("DAT"));
        }
        return PortalResponse.xml(open(request, "GetPastAppointmentDetailsResponse") + appointmentXml(request, appointment)
                + organizationXml("Organization") + "</GetPastAppointmentDetailsResponse>");
    }

    private PortalResponse encounter(PortalRequest request) {
        Appointment appointment = request.segments().size() == 1 ? find(request, null, request.segments().get(0)) : null;
        if (appointment == null) {
            return PortalResponse.status(404, "No visit " + request.segments());
        }
        return PortalResponse.xml(open(request, "Encounter") + appointmentXml(request, appointment) + "</Encounter>");
    }

    private PortalResponse visitGuide(PortalRequest request) {
        StringBuilder xml = new StringBuilder(open(request, "GetPatientVisitGuideResponse")).append("<Questions>");
        for (String question : patient(request).visitGuide) {
            xml.append(PortalXml.element("Question", question));
        }
        return PortalResponse.xml(xml.append("</Questions></GetPatientVisitGuideResponse>").toString());
    }
    //endregion

    //region changes
    private PortalResponse confirm(PortalRequest request) {
        Appointment appointment = find(request, request.field("Csn"), request.field("Dat"));
        if (appointment == null) {
            return PortalResponse.status(404, "No appointment " + request.field("Csn"));
        }
        return success(request, "ConfirmAppointmentResponse", confirm(appointment));
    }

    private PortalResponse confirmByDat(PortalRequest request) {
        Appointment appointment = request.segments().size() == 1 ? find(request, null, request.segments().get(0)) : null;
        if (appointment == null) {
            return PortalResponse.status(404, "No appointment " + request.segments());
        }
        return confirm(appointment) ? PortalResponse.xml("<ConfirmAppointmentResult>true</ConfirmAppointmentResult>")
                : PortalResponse.status(409, "This appointment cannot be confirmed");
    }

    private static boolean confirm(Appointment appointment) {
        synchronized (appointment) {
            if (appointment.dayOffset < 0 || appointment.confirmStatus == 2) {
                return false;
            }
            appointment.confirmStatus = 1;
            return true;
        }
    }

    private PortalResponse updateWaitList(PortalRequest request) {
        Appointment appointment = find(request, request.field("CSN"), null);
        String action = request.field("AddRemove");
        if (appointment == null || !("1".equals(action) || "2".equals(action))) {
            return PortalResponse.status(400, "Need a known CSN and AddRemove 1 or 2");
        }
        boolean done;
        synchronized (appointment) {
            if ("1".equals(action)) {
                done = appointment.canAddToWaitList && !appointment.onWaitList;
                appointment.onWaitList |= done;
            } else {
                done = appointment.onWaitList;
                appointment.onWaitList = false;
                appointment.offer = null;
            }
        }
        return success(request, "AddAppointmentToWaitListResponse", done);
    }

    /**
     * Accepting moves the appointment to the offered time and takes it off the wait list; declining
     * keeps it on the list without the offer.
     */
    private PortalResponse respondToOffer(PortalRequest request) {
        Appointment appointment = find(request, request.field("WaitListCSN"), null);
        String offerId = request.field("ID");
        if (appointment == null || offerId == null) {
            return PortalResponse.status(400, "Need the offer's ID and WaitListCSN");
        }
        boolean done;
        synchronized (appointment) {
            Offer offer = appointment.offer;
            done = offer != null && offer.id.equals(offerId);
            if (done && Boolean.parseBoolean(request.field("IsAccept"))) {
                appointment.dayOffset = offer.dayOffset;
                appointment.time = offer.time;
                appointment.onWaitList = false;
            }
            if (done) {
                appointment.offer = null;
            }
        }
        return success(request, "RespondToOfferResponse", done);
    }

    private PortalResponse markOffersViewed(PortalRequest request) {
        Matcher keys = Pattern.compile("<(?:\\w+:)?OfferKey>(.*?)</(?:\\w+:)?OfferKey>", Pattern.DOTALL).matcher(request.body());
        while (keys.find()) {
            Appointment appointment = find(request, PortalXml.text(keys.group(1), "WaitListCSN"), null);
            String offerId = PortalXml.text(keys.group(1), "ID");
            if (appointment != null && appointment.offer != null && appointment.offer.id.equals(offerId)) {
                appointment.offer.viewed = true;
            }
        }
        return PortalResponse.xml(open(request, "MarkOffersAsViewedResponse") + "</MarkOffersAsViewedResponse>");
    }
    //endregion

    //region helpers
    private Patient patient(PortalRequest request) {
        PortalStore.Patient patient = request.patient();
        Patient appointments = patient == null ? null : data.patients.get(patient.accountId);
        return appointments == null ? new Patient() : appointments;
    }

    /**
     * The patient's future appointments (from today on), soonest first, or past ones, newest first.
     */
    private List<Appointment> appointments(PortalRequest request, boolean future) {
        List<Appointment> list = new ArrayList<>();
        for (Appointment appointment : patient(request).appointments) {
            if ((appointment.dayOffset >= 0) == future) {
                list.add(appointment);
            }
        }
        Comparator<Appointment> byDate = Comparator.comparing(a -> dateTime(a.dayOffset, a.time));
        list.sort(future ? byDate : byDate.reversed());
        return list;
    }

    private Appointment find(PortalRequest request, String csn, String dat) {
        for (Appointment appointment : patient(request).appointments) {
            if ((csn != null && !csn.isEmpty() && csn.equals(appointment.csn)) || (dat != null && !dat.isEmpty() && dat.equals(appointment.dat))) {
                return appointment;
            }
        }
        return null;
    }

    private static int indexOf(List<Appointment> list, String dat) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).dat.equals(dat)) {
                return i;
            }
        }
        return 0;
    }

    private static int category(Appointment appointment) {
        return appointment.dayOffset >= 0 ? 1 : 3;
    }

    /**
     * The day and time as ISO 8601 with the offset of this machine's zone (the app's too).
     */
    private static String dateTime(int dayOffset, String time) {
        return LocalDate.now().plusDays(dayOffset).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).format(ISO);
    }

    /**
     * The answer's root element in the namespace of the request's service version.
     */
    private static String open(PortalRequest request, String root) {
        String year = request.version().isEmpty() ? "2010" : request.version().substring(1);
        return "<" + root + " xmlns=\"urn:portal-mobile:services:" + year + "\">";
    }

    private static PortalResponse success(PortalRequest request, String root, boolean success) {
        return PortalResponse.xml(open(request, root) + PortalXml.element("Success", success) + "</" + root + ">");
    }

    private String organizationXml(String element) {
        return "<" + element + ">" + PortalXml.element("OrganizationID", data.organization.id)
                + PortalXml.element("OrganizationName", data.organization.name) + PortalXml.element("IsExternal", false)
                + "</" + element + ">";
    }

    /**
     * The visit type is structured in the 2014 services and plain text in the others.
     */
    private String appointmentXml(PortalRequest request, Appointment a) {
        StringBuilder xml = new StringBuilder("<Appointment>").append(PortalXml.element("CSN", a.csn))
                .append(PortalXml.element("DAT", a.dat)).append(PortalXml.element("DateTime", dateTime(a.dayOffset, a.time)));
        if ("_2014".equals(request.version())) {
            xml.append("<VisitType>").append(PortalXml.element("Name", a.visitType)).append(PortalXml.element("Value", a.visitTypeId))
                    .append("</VisitType>");
        } else {
            xml.append(PortalXml.element("VisitType", a.visitType));
        }
        xml.append(PortalXml.element("DurationMinutes", a.duration))
                .append("<PrimaryProvider>").append(PortalXml.element("Name", a.provider)).append("</PrimaryProvider>")
                .append("<PrimaryDepartment>").append(PortalXml.element("Name", a.department))
                .append(PortalXml.element("Address", a.address)).append(PortalXml.element("Phone", a.phone)).append("</PrimaryDepartment>")
                .append(PortalXml.element("VisitCategory", category(a))).append(PortalXml.element("ConfirmStatus", a.confirmStatus))
                .append(PortalXml.element("CanAddToWaitList", a.canAddToWaitList)).append(PortalXml.element("IsOnWaitList", a.onWaitList))
                .append(PortalXml.element("IsUserInitiatedArrivalAllowed", a.arrivalAllowed))
                .append(PortalXml.element("CanReschedule", a.canReschedule))
                .append(PortalXml.element("CancelRequestAllowed", a.cancelRequestAllowed)).append(organizationXml("OrgInfo"));
        if (a.copay != null) {
            xml.append("<Copay>").append(PortalXml.element("Amount", a.copay)).append("</Copay>");
        }
        if (a.instructions != null) {
            xml.append(PortalXml.element("PatientInstruction", a.instructions.replaceAll("<[^>]+>", "")))
                    .append(PortalXml.element("HtmlPatientInstructions", a.instructions));
        }
        if (a.nextSteps != null) {
            xml.append(PortalXml.element("PatientNextStepInstructions", a.nextSteps));
        }
        return xml.append("</Appointment>").toString();
    }
    //endregion
}
