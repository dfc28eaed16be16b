/*
 * Reads a payment result from an XML element and carries it between screens as a parcel. parse
 * walks the element's children and picks out only the status and the confirmation number. The
 * parcel stores the status by its enum name and reads it back with valueOf, so the name must be
 * written and read in the same position.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of a card payment: approved with a confirmation number, or declined.
 */
public class PaymentResponse implements IParcelable {

    public enum Status {
        Undefined,
        Approved,
        Declined;

        /**
         * Trims the text and compares it without regard to case, so " approved " gives Approved.
         * Text that matches no constant gives Undefined instead of an exception.
         */
        static Status fromText(String text) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(text.trim())) {
                    return status;
                }
            }
            return Undefined;
        }
    }

    /**
     * These defaults stay when the XML has no such tags: Undefined and an empty confirmation
     * number.
     */
    private Status status = Status.Undefined;
    private String confirmationNumber = "";

    public PaymentResponse() {
    }

    private PaymentResponse(Parcel in) {
        // valueOf accepts only an exact constant name. writeToParcel writes name(), so the round
        // trip matches.
        status = Status.valueOf(in.readString());
        confirmationNumber = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US lets "ConfirmationNumber" and "confirmationnumber"
                // match the same case, and the device locale cannot change the letters. Other tags
                // are ignored.
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "status":
                        status = Status.fromText(xpp.nextText());
                        break;
                    case "confirmationnumber":
                        confirmationNumber = xpp.nextText();
                        break;
                }
            }
            // Moves on after every event. After a nextText call the parser stands on that child's
            // end tag, so the loop continues after it until the element's own end tag.
            event = xpp.next();
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        dest.writeString(confirmationNumber);
    }

    public static final Parcelable.Creator<PaymentResponse> CREATOR = new Parcelable.Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel in) {
            return new PaymentResponse(in);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };
}
