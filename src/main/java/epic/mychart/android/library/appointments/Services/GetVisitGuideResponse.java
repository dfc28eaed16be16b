/*
 * Collects the text of every Question tag in the visit guide response into a list, in the order
 * the tags appear.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pre-visit guide: the questions the patient noted to ask at the next visit.
 */
public class GetVisitGuideResponse implements ResponseObject {
    private final List<String> questions = new ArrayList<>();

    public GetVisitGuideResponse() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG && "question".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                // Each Question tag adds one entry, duplicates included, and an empty element adds
                // an empty string. The list is created with the object and only appended to, so
                // getQuestions never returns null and is empty when no question came.
                questions.add(parser.nextText());
            }
            tokenType = parser.next();
        }
    }

    public List<String> getQuestions() {
        return questions;
    }
}
