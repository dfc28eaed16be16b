/*
 * Keeps one list of credit cards and carries it between screens as a Parcelable. The parcel
 * constructor fills the list in the same order writeToParcel wrote it.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards a payment may be made with: the saved ones first, then any new card entered.
 */
public class CreditCardsAndSettings implements Parcelable {
    /**
     * The list is final and created empty, so it is never null. getCreditCards returns this same
     * list, so callers add and remove cards on it directly.
     */
    private final ArrayList<CreditCard> creditCards = new ArrayList<>();

    public CreditCardsAndSettings() {
    }

    private CreditCardsAndSettings(Parcel in) {
        // Fills the existing empty list with the cards read from the parcel, instead of replacing
        // the list.
        in.readTypedList(creditCards, CreditCard.CREATOR);
    }

    public List<CreditCard> getCreditCards() {
        return creditCards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(creditCards);
    }

    public static final Parcelable.Creator<CreditCardsAndSettings> CREATOR = new Parcelable.Creator<CreditCardsAndSettings>() {
        @Override
        public CreditCardsAndSettings createFromParcel(Parcel in) {
            return new CreditCardsAndSettings(in);
        }

        @Override
        public CreditCardsAndSettings[] newArray(int size) {
            return new CreditCardsAndSettings[size];
        }
    };
}
