/*
 * Represents a payment card and moves it through a Parcel and into a payment request. A new card
 * is built from the user's entries, takes its type from the first digit of the number and keeps
 * the default ID of -1. The Parcel constructor restores every field in the order writeToParcel
 * writes them, and appendTo writes the card as a CreditCard element of a SoapRequest.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

/**
 * A payment card: a saved one has the server's ID, a new one -1 and its full number.
 */
public class CreditCard implements Parcelable {

    /**
     * Each type carries a fixed number, and that number, not the ordinal, is what gets parcelled
     * and sent as CardType.
     */
    public enum CardType {
        Other(0),
        Visa(1),
        MasterCard(2),
        AmericanExpress(3),
        Discover(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static CardType fromValue(int value) {
            for (CardType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Unknown numbers, for example 7, map to Other instead of failing.
            return Other;
        }

        /**
         * The type a card number's first digit tells.
         */
        static CardType fromNumber(String number) {
            // An empty number switches on a space and so gives Other. For example, 4111 gives Visa
            // and 9999 gives Other.
            switch (number.isEmpty() ? ' ' : number.charAt(0)) {
                case '4':
                    return Visa;
                case '5':
                    return MasterCard;
                case '3':
                    return AmericanExpress;
                case '6':
                    return Discover;
                default:
                    return Other;
            }
        }
    }

    private int id = -1;
    private String number = "";
    private String nameOnCard = "";
    private String expirationMonth = "";
    private String expirationYear = "";
    private CardType cardType = CardType.Other;
    private boolean store;

    /**
     * A new card, not saved yet.
     */
    public CreditCard(String number, String nameOnCard, String expirationMonth, String expirationYear, boolean store) {
        this.number = number;
        this.nameOnCard = nameOnCard;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.store = store;
        // The type is derived here from the number, so a new card never needs it set separately.
        this.cardType = CardType.fromNumber(number);
    }

    private CreditCard(Parcel in) {
        id = in.readInt();
        number = in.readString();
        nameOnCard = in.readString();
        expirationMonth = in.readString();
        expirationYear = in.readString();
        // The type comes back through fromValue, so a value with no matching type restores as
        // Other.
        cardType = CardType.fromValue(in.readInt());
        // store is written as 1 or 0, and only 1 reads back as true.
        store = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public boolean shouldStore() {
        return store;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getLastFourDigits() {
        // A number of four or fewer characters comes back whole. For example, 4111111111111111
        // gives 1111 and 123 gives 123.
        return number.length() > 4 ? number.substring(number.length() - 4) : number;
    }

    /**
     * Writes the new card's details into a payment request.
     */
    public void appendTo(SoapRequest request) throws IOException {
        // Elements are written in a fixed order inside CreditCard, with the type sent as its
        // number, for example 1 for Visa.
        request.openElement("CreditCard");
        request.addElement("Number", number);
        request.addElement("NameOnCard", nameOnCard);
        request.addElement("ExpirationMonth", expirationMonth);
        request.addElement("ExpirationYear", expirationYear);
        request.addElement("CardType", Integer.toString(cardType.getValue()));
        request.closeElement("CreditCard");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(number);
        dest.writeString(nameOnCard);
        dest.writeString(expirationMonth);
        dest.writeString(expirationYear);
        dest.writeInt(cardType.getValue());
        dest.writeInt(store ? 1 : 0);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
