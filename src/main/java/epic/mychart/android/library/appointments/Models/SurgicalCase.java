/*
 * Reads a surgical case's procedure name and its list of procedures from the response. The
 * Procedures element goes to JsonUtil.parseList with the item tag Procedure, the list tag
 * Procedures and the SurgicalProcedure class, and the items it returns are kept. Other tags are
 * ignored.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A surgical case linked to an admission, with its procedures.
 */
public class SurgicalCase implements ResponseObject {
    private String procedureName;
    private List<SurgicalProcedure> procedures;

    public SurgicalCase() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "procedurename":
                        // With no ProcedureName tag the name stays null; if there are several, the
                        // last one read wins.
                        procedureName = parser.nextText();
                        break;
                    case "procedures":
                        // A second Procedures element replaces the earlier list rather than adding
                        // to it.
                        procedures = JsonUtil.parseList(parser, "Procedure", "Procedures", SurgicalProcedure.class).getItems();
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    public String getProcedureName() {
        return procedureName;
    }

    /**
     * Null when the case came without a Procedures element.
     */
    public List<SurgicalProcedure> getProcedures() {
        return procedures;
    }
}
