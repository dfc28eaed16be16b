/*
 * Reads an appointment list response and joins wait list entries onto their appointments. parse
 * collects appointments, wait list entries and loading trackers from their list elements through
 * JsonUtil.parseList. Only after the whole element is read does it attach each entry to the
 * appointment with the same contact serial number, so entries may come before or after the
 * appointments.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A list of appointments, the wait list entries that belong to them (joined by CSN), and, for
 * past appointments, where paged loading stands per organization.
 */
public class AppointmentListResponse implements ResponseObject {
    /**
     * Both lists are appended to and never cleared, so repeated list elements add up.
     */
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<IncrementalLoadingTracker> loadingTrackers = new ArrayList<>();

    public AppointmentListResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        // Entries stay local to this method and are reachable afterwards only through the
        // appointments they were attached to.
        List<WaitListEntry> waitListEntries = new ArrayList<>();
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                switch (StringChecks.toLowerCase(tag)) {
                    case "appointments":
                        appointments.addAll(JsonUtil.parseList(parser, "Appointment", tag, Appointment.class).getItems());
                        break;
                    case "waitlistentries":
                        waitListEntries.addAll(JsonUtil.parseList(parser, "WaitListEntry", tag, WaitListEntry.class).getItems());
                        break;
                    case "nextappointmentmap":
                        loadingTrackers.addAll(JsonUtil.parseList(parser, "IncrementalLoadingTracker", tag, IncrementalLoadingTracker.class).getItems());
                        break;
                }
            }
            tokenType = parser.next();
        }
        // Each entry is checked against every appointment. An entry with a null CSN is never
        // attached, and when two entries share a CSN the later one wins. For example, entries for
        // CSNs 10 and 20, with appointments for 20 and 30, leave the appointment for 20 holding
        // its entry and the one for 30 untouched.
        for (WaitListEntry entry : waitListEntries) {
            for (Appointment appointment : appointments) {
                if (entry.getCsn() != null && entry.getCsn().equals(appointment.getContactSerialNumber())) {
                    appointment.setWaitListEntry(entry);
                }
            }
        }
    }

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<IncrementalLoadingTracker> getLoadingTrackers() {
        return loadingTrackers;
    }
}
