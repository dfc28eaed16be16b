/*
 * Holds the paging position returned for one organization: the organization, the ID of the next
 * item to request and whether loading is done. That position is kept twice, as a primary and a
 * secondary pair. parse fills all of it from the tracker's XML element, and the getters expose it
 * for the next request.
 */
package epic.mychart.android.library.sharedmodel;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Where paged loading of one organization's items stands; sent back unchanged to load the next page.
 */
public class IncrementalLoadingTracker implements ResponseObject {
    /**
     * Created up front so the organization element can be parsed straight into it, and since
     * nothing reassigns it, getOrganization never returns null, even when the response has no
     * organization element.
     */
    private OrganizationInfo organization = new OrganizationInfo();
    private String nextItemId;
    private boolean done;
    private String secondaryNextItemId;
    private boolean secondaryDone;

    public IncrementalLoadingTracker() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "organization":
                        // The nested parse runs until the organization element's own end, because
                        // its tag name is passed as the end marker; this loop then goes on with
                        // the tracker's remaining tags.
                        organization.parse(parser, JsonUtil.getTagName(parser));
                        break;
                    case "nextitemid":
                        nextItemId = parser.nextText();
                        break;
                    // Both done flags stay false unless the server sends "true" in some case, so a
                    // missing element reads as not done.
                    case "done":
                        done = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "secondarynextitemid":
                        secondaryNextItemId = parser.nextText();
                        break;
                    case "secondarydone":
                        secondaryDone = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public boolean isDone() {
        return done;
    }

    public String getSecondaryNextItemId() {
        return secondaryNextItemId;
    }

    public boolean isSecondaryDone() {
        return secondaryDone;
    }
}
