/*
 * Keeps one surgical procedure's name, read from the response by parse. SurgicalCase gets these
 * objects from JsonUtil.parseList for its Procedures element.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One procedure of a surgical case.
 */
public class SurgicalProcedure implements ResponseObject {
    private String name;

    public SurgicalProcedure() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        // Any Name tag inside the element, at whatever depth, sets the name, with the last one
        // winning; without one the name stays null.
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG && "name".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                name = parser.nextText();
            }
            tokenType = parser.next();
        }
    }

    public String getName() {
        return name;
    }
}
