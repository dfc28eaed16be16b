/*
 * Holds the server's answer about who can see a new message. parse fills the viewer list, the
 * can-choose flag, the explanatory text and the user and patient record IDs. The flag and the text
 * are written straight into the nested ViewerSettings and ViewerInfo objects that the getters hand
 * out. populateViewers, which is static, filters a viewer list, dropping the user and the patient.
 * The two enums map server integer codes to settings, with UNSPECIFIED for any code they don't
 * know.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Who may see a new message: the viewers, whether the patient may choose them, the text that
 * explains the choice, and the record ids of the user and the patient.
 */
public class GetMessageViewersResponse implements ResponseObject {
    public enum MessageViewerSetting {
        UNSPECIFIED(-1), HIDDEN(0), SHOWN(1);

        private final int type;

        MessageViewerSetting(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Searches by code. For example, 1 gives SHOWN, while -1 and any unknown code such as 5
         * give UNSPECIFIED.
         */
        public static MessageViewerSetting toMessageViewerSetting(int type) {
            for (MessageViewerSetting setting : values()) {
                if (setting.type == type) {
                    return setting;
                }
            }
            return UNSPECIFIED;
        }
    }

    public enum ConfidentialitySetting {
        UNSPECIFIED(-1), NOT_CONFIDENTIAL(0), CONFIDENTIAL(1);

        private final int type;

        ConfidentialitySetting(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Works like toMessageViewerSetting: for example, 1 gives CONFIDENTIAL, and an unknown
         * code gives UNSPECIFIED.
         */
        public static ConfidentialitySetting toConfidentialitySetting(int type) {
            for (ConfidentialitySetting setting : values()) {
                if (setting.type == type) {
                    return setting;
                }
            }
            return UNSPECIFIED;
        }
    }

    /**
     * Whether the patient may change who sees a new message.
     */
    public static class ViewerSettings {
        /**
         * Stays false unless the response says "true".
         */
        private boolean canChooseViewers;

        public boolean canChooseViewers() {
            return canChooseViewers;
        }
    }

    /**
     * The text shown above the viewer choice.
     */
    public static class ViewerInfo {
        private String text;

        public String getText() {
            return text;
        }
    }

    private ArrayList<MessageViewer> viewers = new ArrayList<>();
    /**
     * Final and created up front, so getViewerSettings never returns null. parse writes into this
     * same object instead of replacing it.
     */
    private final ViewerSettings viewerSettings = new ViewerSettings();
    private final ViewerInfo viewerInfo = new ViewerInfo();
    /**
     * Starts as "", so populateViewers compares against an empty string rather than null when the
     * tag is absent.
     */
    private String userWpr = "";
    private String patientWpr = "";

    public GetMessageViewersResponse() {
    }

    public ArrayList<MessageViewer> getViewers() {
        return viewers;
    }

    public ViewerSettings getViewerSettings() {
        return viewerSettings;
    }

    public ViewerInfo getViewerInfo() {
        return viewerInfo;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    /**
     * The viewers of a message being replied to, as a list the compose screen can keep: a null
     * list gives an empty one, and the user and patient themselves are left out, since they see
     * the reply anyway.
     */
    public static ArrayList<MessageViewer> populateViewers(ArrayList<MessageViewer> viewers, String userWpr, String patientWpr) {
        ArrayList<MessageViewer> result = new ArrayList<>();
        if (viewers != null) {
            for (MessageViewer viewer : viewers) {
                // A viewer is kept only with a non-empty record ID that differs from both the
                // user's and the patient's. For example, from viewers "A", "U" and "" with userWpr
                // "U", only "A" remains.
                if (!StringChecks.isNullOrEmpty(viewer.getWpr()) && !viewer.getWpr().equals(userWpr) && !viewer.getWpr().equals(patientWpr)) {
                    result.add(viewer);
                }
            }
        }
        return result;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                switch (StringChecks.toLowerCase(tag)) {
                    case "viewers":
                        // The tag is passed in its original case, so the list parse stops at that
                        // element's own end. Each child is parsed as a MessageViewer.
                        viewers = new ArrayList<>(JsonUtil.parseList(parser, "MessageViewer", tag, MessageViewer.class).getItems());
                        break;
                    case "canchooseviewers":
                        // The enclosing class can assign the nested class's private field
                        // directly.
                        viewerSettings.canChooseViewers = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "viewerinfo":
                        viewerInfo.text = parser.nextText();
                        break;
                    case "userwpr":
                        userWpr = parser.nextText();
                        break;
                    case "patientwpr":
                        patientWpr = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }
}
