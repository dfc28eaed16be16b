/*
 * Holds the server's answer about which pharmacies may receive a refill and how the user may pick
 * one. parse fills the list and the flags from one response element. Callers then read them
 * through the getters. Fields whose tags are absent keep their defaults: null for the list and
 * header text, false for the flags.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pharmacies a refill of the chosen medications may go to, and how they may be chosen.
 */
public class PreferredPharmaciesResponse implements ResponseObject {
    /**
     * Stays null when the response has no Pharmacies element, so callers must check before use.
     */
    private ArrayList<Pharmacy> pharmacies;
    /**
     * When true, the list adapter adds the row for typing in an unlisted pharmacy.
     */
    private boolean allowFreeText;
    private boolean pickupEnabled;
    private boolean includeFillPharmacies;
    private boolean pickupOnly;
    private String headerText;

    /**
     * Walks events until JsonUtil.continueParsing, given elementName, stops the loop. Tags are
     * matched case-insensitively by lowercasing them with Locale.US. Unknown tags are skipped.
     */
    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "pharmacies":
                        // Each Pharmacy child is parsed by Pharmacy.parse. A repeated Pharmacies
                        // element replaces the earlier list.
                        pharmacies = new ArrayList<>(JsonUtil.parseList(xpp, "Pharmacy", "Pharmacies", Pharmacy.class).getItems());
                        break;
                    case "allowfreetext":
                        // Boolean.parseBoolean makes any text other than "true", in any case,
                        // false.
                        allowFreeText = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "pickupenabled":
                        pickupEnabled = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "includefillpharmacies":
                        includeFillPharmacies = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "pickuponly":
                        pickupOnly = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "headertext":
                        headerText = xpp.nextText();
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public ArrayList<Pharmacy> getPharmacies() {
        return pharmacies;
    }

    public boolean isAllowFreeText() {
        return allowFreeText;
    }

    /**
     * Whether a pickup time may be asked for.
     */
    public boolean isPickupEnabled() {
        return pickupEnabled;
    }

    /**
     * Whether the pharmacies that filled the medications before are offered too.
     */
    public boolean isIncludeFillPharmacies() {
        return includeFillPharmacies;
    }

    public boolean isPickupOnly() {
        return pickupOnly;
    }

    public String getHeaderText() {
        return headerText;
    }
}
