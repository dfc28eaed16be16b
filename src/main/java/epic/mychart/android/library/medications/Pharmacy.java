/*
 * Holds one pharmacy that a refill can be sent to. It is filled from a server element by parse, or
 * made from a name the user typed. It is passed between screens through a Parcel whose field order
 * must match the parcel constructor. equals and hashCode decide sameness by ID for listed
 * pharmacies and by name for typed-in ones. Lists and sets of pharmacies therefore collapse
 * duplicates by those keys.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pharmacy a refill can go to. A free-text pharmacy is one the user typed in; it has no ID.
 */
public class Pharmacy implements IParcelable {
    /**
     * Every string starts as "", so equals and hashCode never meet a null when a tag is missing
     * from the parsed element.
     */
    private String id = "";
    private String name = "";
    private String hours = "";
    private String billingId = "";
    private boolean freeText;
    /**
     * Only parse sets this; a typed-in pharmacy leaves it false.
     */
    private boolean pickupTimeAvailable;
    private ArrayList<DeliveryMethod> deliveryMethods = new ArrayList<>();

    public Pharmacy() {
    }

    /**
     * A pharmacy the user typed in. It can only be picked up from.
     */
    public Pharmacy(String name) {
        this.name = name;
        this.freeText = true;
        // Pickup is the only delivery method a typed-in pharmacy gets.
        deliveryMethods.add(new DeliveryMethod(DeliveryMethod.Type.Pickup));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any field added to one side
     * must be added to the other at the same place.
     */
    private Pharmacy(Parcel in) {
        id = in.readString();
        name = in.readString();
        hours = in.readString();
        billingId = in.readString();
        // The array length must equal the two flags written by writeToParcel, or
        // Parcel.readBooleanArray fails.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        freeText = flags[0];
        pickupTimeAvailable = flags[1];
        in.readTypedList(deliveryMethods, DeliveryMethod.CREATOR);
    }

    /**
     * Walks events until JsonUtil.continueParsing, given elementName, stops the loop. Tags are
     * matched case-insensitively by lowercasing them with Locale.US. Unknown tags are skipped.
     * freeText is never set here, so a parsed pharmacy always compares by ID.
     */
    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "id":
                        // XmlPullParser.nextText reads the element's text and leaves the parser on
                        // its end tag; the next call to next moves past it.
                        id = xpp.nextText();
                        break;
                    case "name":
                        name = xpp.nextText();
                        break;
                    case "hours":
                        hours = xpp.nextText();
                        break;
                    case "billingid":
                        billingId = xpp.nextText();
                        break;
                    case "pickuptimeavailable":
                        // Boolean.parseBoolean gives true only for "true" in any case; anything
                        // else, empty text included, gives false.
                        pickupTimeAvailable = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "deliverymethods":
                        // Clearing first means a repeated DeliveryMethods element replaces the
                        // list instead of adding to it.
                        deliveryMethods.clear();
                        deliveryMethods.addAll(JsonUtil.parseList(xpp, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class).getItems());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHours() {
        return hours;
    }

    public String getBillingId() {
        return billingId;
    }

    public boolean isFreeText() {
        return freeText;
    }

    public boolean isPickupTimeAvailable() {
        return pickupTimeAvailable;
    }

    public List<DeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }

    /**
     * Listed pharmacies are the same when their IDs match; typed-in ones when their names match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pharmacy)) {
            return false;
        }
        Pharmacy other = (Pharmacy) obj;
        // If either side is typed-in, both must be typed-in with equal names. A typed-in "Main St"
        // never equals a listed pharmacy of the same name. Two listed pharmacies with ID "5" are
        // equal even if their names differ.
        if (freeText || other.freeText) {
            return freeText == other.freeText && name.equals(other.name);
        }
        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal pharmacies hash alike.
        return freeText ? name.hashCode() : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(hours);
        dest.writeString(billingId);
        // Both flags go in one array; the parcel constructor splits them by index 0 and 1.
        dest.writeBooleanArray(new boolean[] {freeText, pickupTimeAvailable});
        dest.writeTypedList(deliveryMethods);
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        @Override
        public Pharmacy createFromParcel(Parcel in) {
            return new Pharmacy(in);
        }

        @Override
        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };
}
