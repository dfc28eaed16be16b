/*
 * Holds the outcome of a refill request, built by parse from an XML element and passed between
 * components as a Parcelable. parse reads children until JsonUtil.continueParsing returns false.
 * It takes status as plain text, hands a paymentresponse element to PaymentResponse.parse, and
 * passes two Medication lists to JsonUtil.parseList under different wrapper names. The Parcel
 * constructor reads in exactly the order writeToParcel writes: status, payment response,
 * medications, then other medications.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The answer to a refill request: its status, the payment result when a card was charged, and
 * the medications as they stand after the request.
 */
public class MedicationRefillResponse implements IParcelable {
    private String status;
    private PaymentResponse paymentResponse;
    private ArrayList<Medication> medications;
    private ArrayList<Medication> otherMedications;

    public MedicationRefillResponse() {
    }

    private MedicationRefillResponse(Parcel in) {
        status = in.readString();
        // readParcelable needs PaymentResponse's class loader to rebuild the object. A null
        // written by writeParcelable reads back as null.
        paymentResponse = in.readParcelable(PaymentResponse.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given a null list, so a list
        // that was never parsed stays null after the round trip.
        medications = in.createTypedArrayList(Medication.CREATOR);
        otherMedications = in.createTypedArrayList(Medication.CREATOR);
    }

    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (JsonUtil.continueParsing(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                switch (JsonUtil.getTagName(xpp).toLowerCase(Locale.US)) {
                    case "status":
                        status = xpp.nextText();
                        break;
                    case "paymentresponse":
                        paymentResponse = new PaymentResponse();
                        // The nested parse is given its own element name, just as this parse is
                        // given elementName to bound its loop.
                        paymentResponse.parse(xpp, "PaymentResponse");
                        break;
                    case "medications":
                        medications = new ArrayList<>(JsonUtil.parseList(xpp, "Medication", "Medications", Medication.class).getItems());
                        break;
                    case "othermedications":
                        // Parsed the same way as medications, but under the OtherMedications
                        // wrapper. Each list replaces any earlier one instead of adding to it.
                        otherMedications = new ArrayList<>(JsonUtil.parseList(xpp, "Medication", "OtherMedications", Medication.class).getItems());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    /**
     * "Success", "PickupTimeTooSoon", "PickupTimeOutsideWorkingHours", or another failure.
     */
    public String getStatus() {
        return status;
    }

    public PaymentResponse getPaymentResponse() {
        return paymentResponse;
    }

    public ArrayList<Medication> getMedications() {
        return medications;
    }

    public ArrayList<Medication> getOtherMedications() {
        return otherMedications;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        // flags are passed through to the nested Parcelable.
        dest.writeParcelable(paymentResponse, flags);
        dest.writeTypedList(medications);
        dest.writeTypedList(otherMedications);
    }

    public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>() {
        @Override
        public MedicationRefillResponse createFromParcel(Parcel in) {
            return new MedicationRefillResponse(in);
        }

        @Override
        public MedicationRefillResponse[] newArray(int size) {
            return new MedicationRefillResponse[size];
        }
    };
}
