/*
 * Models one refill delivery method: a Type plus an optional list of payment Category objects. It
 * is built either by parse from an XML element or from a Parcel. parse reads children until
 * JsonUtil.continueParsing returns false, and maps the numeric type id through Type.fromID. equals
 * and hashCode look only at the type, so two methods with different payment lists count as equal;
 * this affects contains and indexOf on lists of them. The Parcel layout is the type id, a presence
 * flag, then the list when present.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A way a pharmacy hands over a refill, with the payment categories it takes.
 */
public class DeliveryMethod implements ResponseObject, Parcelable {

    /**
     * Declaration order is the display order.
     */
    public enum Type {
        /**
         * These ids are the numbers read from the type element and written to the Parcel, so
         * changing one breaks reading of both.
         */
        Pickup(1),
        Mail(2),
        Courier(3);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }

        static Type fromID(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            // Any unknown id falls back to Pickup. For example, an id of 4 reads as Pickup instead
            // of failing.
            return Pickup;
        }
    }

    private Type type = Type.Pickup;
    /**
     * Stays null unless a paymentcategories element was parsed or the Parcel held a list.
     */
    private ArrayList<Category> paymentCategories;

    public DeliveryMethod() {
    }

    public DeliveryMethod(Type type) {
        this.type = type;
    }

    private DeliveryMethod(Parcel in) {
        type = Type.fromID(in.readInt());
        // The flag written by writeToParcel tells a null list apart from an empty one, so null
        // survives the round trip.
        if (in.readInt() == 1) {
            paymentCategories = in.createTypedArrayList(Category.CREATOR);
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Null when the method takes no payment.
     */
    public List<Category> getPaymentCategories() {
        return paymentCategories;
    }

    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        // The first next() moves past the start tag of elementName before the loop test runs.
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "type":
                        // Surrounding whitespace is trimmed first. Integer.parseInt still throws
                        // NumberFormatException for empty or non-numeric text.
                        type = Type.fromID(Integer.parseInt(xpp.nextText().trim()));
                        break;
                    case "paymentcategories":
                        // Copied into a new ArrayList because the field is typed ArrayList. A
                        // later paymentcategories element replaces the earlier list.
                        paymentCategories = new ArrayList<>(JsonUtil.parseList(xpp, "Category", "PaymentCategories", Category.class).getItems());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeliveryMethod && ((DeliveryMethod) obj).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.getID());
        dest.writeInt(paymentCategories != null ? 1 : 0);
        if (paymentCategories != null) {
            dest.writeTypedList(paymentCategories);
        }
    }

    public static final Parcelable.Creator<DeliveryMethod> CREATOR = new Parcelable.Creator<DeliveryMethod>() {
        @Override
        public DeliveryMethod createFromParcel(Parcel in) {
            return new DeliveryMethod(in);
        }

        @Override
        public DeliveryMethod[] newArray(int size) {
            return new DeliveryMethod[size];
        }
    };
}
