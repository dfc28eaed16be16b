/*
 * Gathers static billing helpers: the feature check that turns card payments off, and the mapping
 * from a card type's stored number to its display name string.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AppConfig;

/**
 * Billing settings and names shared by the payment screens.
 */
public class BillingUtil {

    /**
     * Where a card payment was started from.
     */
    public enum PaymentContext {
        BILL,
        RX_REFILL
    }

    private BillingUtil() {
    }

    /**
     * Card payments are off unless the organization has billing.
     */
    public static boolean isPaymentDisabled() {
        return !AppConfig.isFeatureAvailable("BILLING");
    }

    public static int getCardTypeNameResId(int cardType) {
        // The number goes through CardType.fromValue, so an unknown value such as 9 falls to Other
        // and gets the name string for other cards.
        switch (CreditCard.CardType.fromValue(cardType)) {
            case Visa:
                return R.string.wp_billing_cardtype_visa;
            case MasterCard:
                return R.string.wp_billing_cardtype_mastercard;
            case AmericanExpress:
                return R.string.wp_billing_cardtype_amex;
            case Discover:
                return R.string.wp_billing_cardtype_discover;
            default:
                return R.string.wp_billing_cardtype_other;
        }
    }
}
