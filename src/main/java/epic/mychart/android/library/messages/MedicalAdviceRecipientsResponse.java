/*
 * Reads a reply that holds a medical advice settings element and a message header. The settings
 * are parsed into the MedicalAdviceRecipients created with this object. So getRecipients never
 * returns null, and it is empty when the element is missing.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The 2019 answer for medical advice recipients: the settings and a header for the recipients'
 * organization.
 */
public class MedicalAdviceRecipientsResponse implements ResponseObject {
    private MedicalAdviceRecipients recipients = new MedicalAdviceRecipients();
    /**
     * Stays null when the reply has no header element.
     */
    private String messageHeader;

    public MedicalAdviceRecipientsResponse() {
    }

    public MedicalAdviceRecipients getRecipients() {
        return recipients;
    }

    public String getMessageHeader() {
        return messageHeader;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                switch (StringChecks.toLowerCase(tag)) {
                    case "medicaladvicesettings":
                        // Fills the existing object in place. A second settings element parses
                        // into the same object and replaces any lists it carries.
                        recipients.parse(parser, tag);
                        break;
                    case "messageheader":
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // moves on to the following element.
                        messageHeader = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }
}
