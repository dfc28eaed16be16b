/*
 * Pulls the device id out of a push-details response.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the server knows about this device's push registration.
 */
public class PushNotificationDetails implements ResponseObject {
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        // Scans events until JsonUtil says the end tag is reached. DeviceID matches in any case, a
        // later one overwrites an earlier one, and none at all leaves the id null.
        while (JsonUtil.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && "DeviceID".equalsIgnoreCase(parser.getName())) {
                deviceId = parser.nextText();
            }
            eventType = parser.next();
        }
    }
}
