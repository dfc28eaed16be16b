/*
 * Reads the card, the payment response and the amount from the launching intent, then fills one
 * text view with a sentence built from a string resource with placeholders.
 */
package epic.mychart.android.library.billing;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;

import java.math.BigDecimal;

/**
 * Shows that a card payment went through: the amount, the card and the confirmation number.
 */
public class PaymentConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_billing_payment_confirmation);
        setTitle(R.string.wp_billing_confirmation_title);

        CreditCard card = getIntent().getParcelableExtra("CreditCard");
        PaymentResponse response = getIntent().getParcelableExtra("ConfirmationDetails");
        // The amount arrives as a decimal string. When the extra is missing, the amount slot in
        // the sentence is left empty and nothing is formatted.
        String amount = getIntent().getStringExtra("RefillAuthAmount");

        TextView textView = (TextView) findViewById(R.id.wp_billing_confirmation_text);
        // Fills the resource's placeholders in this order: formatted amount, card type name, last
        // four digits, confirmation number. The card type value is first turned into a string
        // resource id.
        textView.setText(getString(R.string.wp_billing_confirmation_text,
                amount != null ? CurrencyFormatter.format(new BigDecimal(amount)) : "",
                getString(BillingUtil.getCardTypeNameResId(card.getCardType().getValue())),
                card.getLastFourDigits(),
                response.getConfirmationNumber()));
    }
}
