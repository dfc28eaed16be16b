/*
 * Builds an EVisit from the response element with one static parse that keeps no state between
 * calls; the private constructor keeps the class from being instantiated.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an appointment's e-visit element.
 */
public final class EVisitParser {
    private EVisitParser() {
    }

    /**
     * The reason stays null when no ReasonForVisit tag appears, and the EVisit is still built;
     * with several such tags the last one is used.
     */
    public static EVisit parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        String reasonForVisit = null;
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG && "reasonforvisit".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                reasonForVisit = parser.nextText();
            }
            tokenType = parser.next();
        }
        return new EVisit(reasonForVisit);
    }
}
