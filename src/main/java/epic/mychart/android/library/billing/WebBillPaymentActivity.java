/*
 * Builds the launch intent with the billing id and the preselected card id as extras. It overrides
 * the base screen's result hook, so the chosen card goes back marked as a success.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

/**
 * Plain card screen standing in for the organization's web billing page: the chosen card goes
 * back with "success".
 */
public class WebBillPaymentActivity extends BillPaymentActivity {

    public static Intent createIntent(Context context, String billingId, String selectedCardId) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingId", billingId);
        intent.putExtra("SelectedCardId", selectedCardId);
        return intent;
    }

    /**
     * Callers read the result under the exact keys "success" and "SelectedCard". The card travels
     * as a Parcelable.
     */
    @Override
    protected Intent buildResult(CreditCard card, String securityCode) {
        Intent result = new Intent();
        result.putExtra("success", true);
        result.putExtra("SelectedCard", card);
        return result;
    }
}
