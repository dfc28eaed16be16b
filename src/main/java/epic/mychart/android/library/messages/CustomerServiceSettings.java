/*
 * Reads the customer service settings response, keeping only its list of topics. A Topics element,
 * in any letter case, is handed to JsonUtil.parseList, and each child is parsed as a
 * CustomerServiceTopic. Without that element the list stays empty rather than null.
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
 * The topics a customer service message can be about.
 */
public class CustomerServiceSettings implements ResponseObject {
    private ArrayList<CustomerServiceTopic> topics = new ArrayList<>();

    public CustomerServiceSettings() {
    }

    public ArrayList<CustomerServiceTopic> getTopics() {
        return topics;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            // The tag is compared in lowercase, and every other tag is skipped.
            if (event == XmlPullParser.START_TAG && "topics".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                // The tag is passed in its original case, so the list parse stops at that
                // element's own end. A repeated Topics element replaces the earlier list.
                topics = new ArrayList<>(JsonUtil.parseList(parser, "CustomerServiceTopic", JsonUtil.getTagName(parser), CustomerServiceTopic.class).getItems());
            }
            event = parser.next();
        }
    }
}
