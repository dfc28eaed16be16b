/*
 * Reads a past appointment response into one Appointment and an optional OrganizationInfo. parse
 * hands each child element to that object's own parse and passes the child's tag name, so the
 * nested parse stops at the child's end tag. The outer loop then goes on with the next sibling.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A past appointment's details (its after-visit summary) and the organization that holds it.
 */
public class PastAppointment implements ResponseObject {
    /**
     * Created with the object and never reassigned, so getAppointment never returns null; a second
     * Appointment element is parsed into this same object.
     */
    private Appointment appointment = new Appointment();
    private OrganizationInfo organization;

    public PastAppointment() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "appointment":
                        appointment.parse(parser, JsonUtil.getTagName(parser));
                        break;
                    case "organization":
                        OrganizationInfo parsed = new OrganizationInfo();
                        parsed.parse(parser, JsonUtil.getTagName(parser));
                        // Assigned only after its parse finishes, so an exception while reading
                        // leaves the earlier value in place; a later Organization element replaces
                        // the first.
                        organization = parsed;
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    public Appointment getAppointment() {
        return appointment;
    }

    /**
     * Null when the response names no organization.
     */
    public OrganizationInfo getOrganization() {
        return organization;
    }
}
