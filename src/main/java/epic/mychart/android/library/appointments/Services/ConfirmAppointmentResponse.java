/*
 * Reads the server's yes or no answer to a request to confirm an appointment.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The answer to a request to confirm an appointment.
 */
public class ConfirmAppointmentResponse implements ResponseObject {
    private boolean success;

    public ConfirmAppointmentResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            // Only the text true, in any case, sets success. False, an empty element or no Success
            // tag at all leaves it false, and when several Success tags appear the last one
            // decides.
            if (tokenType == XmlPullParser.START_TAG && "success".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                success = Boolean.parseBoolean(parser.nextText());
            }
            tokenType = parser.next();
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
