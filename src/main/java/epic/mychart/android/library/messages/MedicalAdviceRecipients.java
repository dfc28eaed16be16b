/*
 * Collects the recipients, extra recipients, subjects and attachment settings of one settings
 * element. parse walks the element's children. It hands each known list element to
 * JsonUtil.parseList, and the attachment element to a fresh AttachmentSettings, which reads up to
 * its own closing tag. The getters return the live lists, so a caller that changes them changes
 * this object.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Who a medical advice message can go to, the subjects to choose from, and the attachment rules
 * (element MedicalAdviceSettings).
 */
public class MedicalAdviceRecipients implements ResponseObject {
    /**
     * The lists start empty, so a reply without one of these elements leaves an empty list rather
     * than null. attachmentSettings has no such default and stays null when its element is
     * missing.
     */
    private ArrayList<MessageRecipient> recipients = new ArrayList<>();
    private ArrayList<MessageRecipient> additionalRecipients = new ArrayList<>();
    private ArrayList<Category> subjects = new ArrayList<>();
    private AttachmentSettings attachmentSettings;

    public MedicalAdviceRecipients() {
    }

    public ArrayList<MessageRecipient> getRecipients() {
        return recipients;
    }

    public ArrayList<MessageRecipient> getAdditionalRecipients() {
        return additionalRecipients;
    }

    public ArrayList<Category> getSubjects() {
        return subjects;
    }

    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                switch (StringChecks.toLowerCase(tag)) {
                    case "recipients":
                        // Each list element replaces the whole list with a copy of the parsed
                        // items, so if the element comes twice the later one wins. Both recipient
                        // lists use the same item name and class.
                        recipients = new ArrayList<>(JsonUtil.parseList(parser, "WPMessageRecipient", tag, MessageRecipient.class).getItems());
                        break;
                    case "additionalrecipients":
                        additionalRecipients = new ArrayList<>(JsonUtil.parseList(parser, "WPMessageRecipient", tag, MessageRecipient.class).getItems());
                        break;
                    case "subjects":
                        subjects = new ArrayList<>(JsonUtil.parseList(parser, "Category", tag, Category.class).getItems());
                        break;
                    case "attachmentsettings":
                        // A new object is made for each such element, so a repeated element
                        // discards the earlier settings.
                        attachmentSettings = new AttachmentSettings();
                        attachmentSettings.parse(parser, tag);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }
}
