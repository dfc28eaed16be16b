/*
 * Reads the reply settings answer. It walks the element's children, builds an AttachmentSettings
 * from the attachment element and keeps the header text. Both fields stay null when their element
 * is absent, so callers must check them.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The 2019 answer for replying to a message: the attachment rules and a header.
 */
public class MessageReplySettingsResponse implements ResponseObject {
    private AttachmentSettings attachmentSettings;
    private String messageHeader;

    public MessageReplySettingsResponse() {
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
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
                    case "attachmentsettings":
                        // A new object is made for each attachment element and reads up to its own
                        // closing tag. A repeated element replaces the earlier one.
                        attachmentSettings = new AttachmentSettings();
                        attachmentSettings.parse(parser, tag);
                        break;
                    case "messageheader":
                        // nextText leaves the parser on the header's end tag, which the loop's
                        // next() steps past.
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
