/*
 * Checks AppointmentService's static rule methods against sessions built entirely in memory,
 * without any server. session turns a list of security-point strings into an AuthenticateResponse,
 * stores it in AppConfig with or without the cross-organization value, and saves or clears the web
 * app's server. appointment wraps extra fields in an Appointment that has a CSN and a department
 * phone; checks that need an appointment without those parse it directly. Every case calls session
 * first, so each rule sees only the points listed for it, and tearDown clears both stores for
 * other tests.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SchedulingMode;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.AppointmentService.CancelRescheduleOption;
import epic.mychart.android.library.appointments.Services.AppointmentService.ScheduleMethod;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppointmentService's scheduling rules for the feature combinations they branch on. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentSchedulingRulesTest {
    private static void session(boolean webApp, boolean crossOrg, String... securityPoints) {
        // Each point becomes a <string> element under EnabledFeatures; an empty argument list
        // leaves EnabledFeatures empty.
        StringBuilder xml = new StringBuilder("<AuthenticateResponse><EnabledFeatures>");
        for (String point : securityPoints) {
            xml.append("<string>").append(point).append("</string>");
        }
        // Clearing first means no point from an earlier session call survives into this one.
        AppConfig.clearSession();
        AppConfig.put("keep_user", JsonUtil.parseElement(xml + "</EnabledFeatures></AuthenticateResponse>", "AuthenticateResponse", AuthenticateResponse.class));
        // The cross-organization value is either XORG_TELEHEALTH's value or 0.
        AppConfig.put("keep_features2016", crossOrg ? AuthenticateResponse.AccountFeature.XORG_TELEHEALTH.getValue() : 0L);
        AppConfig.saveWebServer(RuntimeEnvironment.getApplication(),
                webApp ? JsonUtil.parseElement("<WebServer><url>http://127.0.0.1:8766/web</url></WebServer>", "WebServer", WebServer.class) : null);
    }

    private static Appointment appointment(String fields) {
        // Every appointment built here has a department phone, so calling stays available as a
        // fallback.
        return JsonUtil.parseElement("<Appointment><CSN>1</CSN><PrimaryDepartment><Name>Clinic</Name><Phone>555-0100</Phone></PrimaryDepartment>"
                + fields + "</Appointment>", "Appointment", Appointment.class);
    }

    @After
    public void tearDown() {
        AppConfig.clearSession();
        AppConfig.saveWebServer(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void schedulingMode_nativeBeatsWeb_webNeedsTheWebApp() {
        // MOBSCHED with APPTSCHEDULE gives NATIVE even though the web app is present. TKTSCHED
        // gives WEB when the web app exists, and MAKEAPPT with no web app gives UNALLOWED.
        session(true, false, "MOBSCHED", "APPTSCHEDULE");
        assertEquals(SchedulingMode.NATIVE, AppointmentService.getSchedulingMode());
        session(true, false, "TKTSCHED");
        assertEquals(SchedulingMode.WEB, AppointmentService.getSchedulingMode());
        session(false, false, "MAKEAPPT");
        assertEquals(SchedulingMode.UNALLOWED, AppointmentService.getSchedulingMode());
    }

    @Test
    public void scheduleMethod_directBeatsRequestBeatsCall_disabledLeavesCall() {
        String both = "<CancelDirectAllowed>true</CancelDirectAllowed><CancelRequestAllowed>true</CancelRequestAllowed>";
        // With both cancel flags set on the appointment, APPTDIRCANCEL makes the result DIRECT;
        // without it, APPTCANCEL gives REQUEST, and an appointment with neither flag falls to
        // CALL.
        session(true, false, "MAKEAPPT", "APPTDIRCANCEL", "APPTCANCEL");
        assertEquals(ScheduleMethod.DIRECT, AppointmentService.getScheduleMethod(appointment(both)));
        session(true, false, "MAKEAPPT", "APPTCANCEL");
        assertEquals(ScheduleMethod.REQUEST, AppointmentService.getScheduleMethod(appointment(both)));
        assertEquals(ScheduleMethod.CALL, AppointmentService.getScheduleMethod(appointment("")));
        // A sent cancel request, or no scheduling for the account, leaves only the phone.
        assertEquals(ScheduleMethod.CALL, AppointmentService.getScheduleMethod(appointment(both + "<CancelRequestSent>true</CancelRequestSent>")));
        session(true, false, "APPTDIRCANCEL", "APPTCANCEL");
        // The cancel points are listed but MAKEAPPT is not, so only the phone remains.
        assertEquals(ScheduleMethod.CALL, AppointmentService.getScheduleMethod(appointment(both)));
        // An external appointment needs cross-organization visits; without a phone there is nothing.
        String external = "<OrgInfo><OrganizationID>ORG2</OrganizationID><IsExternal>true</IsExternal></OrgInfo>" + both;
        session(true, false, "MAKEAPPT");
        // Parsed without a department, so there is no phone; with no cross-organization value the
        // result is NONE.
        assertEquals(ScheduleMethod.NONE, AppointmentService.getScheduleMethod(
                JsonUtil.parseElement("<Appointment>" + external + "</Appointment>", "Appointment", Appointment.class)));
        session(true, true, "MAKEAPPT");
        // With the cross-organization value set, the same external appointment comes out DIRECT,
        // although the session lists only MAKEAPPT.
        assertEquals(ScheduleMethod.DIRECT, AppointmentService.getScheduleMethod(appointment(external)));
    }

    @Test
    public void changeOption_rescheduleNeedsFeatureWebAppAndNoComponents() {
        String reschedulable = "<CanReschedule>true</CanReschedule>";
        session(true, false, "MAKEAPPT", "RESCHEDULEAPPT");
        // With MAKEAPPT, RESCHEDULEAPPT and the web app, CanReschedule gives CANCEL_RESCHEDULE.
        // The same session without CanReschedule, or with component appointments, gives CANCEL.
        assertEquals(CancelRescheduleOption.CANCEL_RESCHEDULE, AppointmentService.getChangeOption(appointment(reschedulable)));
        assertEquals(CancelRescheduleOption.CANCEL, AppointmentService.getChangeOption(appointment("")));
        assertEquals(CancelRescheduleOption.CANCEL, AppointmentService.getChangeOption(appointment(reschedulable
                + "<ComponentAppointments><Appointment><CSN>2</CSN></Appointment></ComponentAppointments>")));
        session(false, false, "MAKEAPPT", "RESCHEDULEAPPT");
        // Without the web app, CanReschedule no longer adds the reschedule choice.
        assertEquals(CancelRescheduleOption.CANCEL, AppointmentService.getChangeOption(appointment(reschedulable)));
        session(true, false, "RESCHEDULEAPPT");
        // Without MAKEAPPT the department-phone appointment still gets CANCEL_RESCHEDULE. Parsed
        // without a department it gets RESCHEDULE alone, and with neither a department nor
        // CanReschedule it gets NONE.
        assertEquals(CancelRescheduleOption.CANCEL_RESCHEDULE, AppointmentService.getChangeOption(appointment(reschedulable)));
        assertEquals(CancelRescheduleOption.RESCHEDULE, AppointmentService.getChangeOption(
                JsonUtil.parseElement("<Appointment>" + reschedulable + "</Appointment>", "Appointment", Appointment.class)));
        assertEquals(CancelRescheduleOption.NONE, AppointmentService.getChangeOption(
                JsonUtil.parseElement("<Appointment><CSN>3</CSN></Appointment>", "Appointment", Appointment.class)));
    }
}
