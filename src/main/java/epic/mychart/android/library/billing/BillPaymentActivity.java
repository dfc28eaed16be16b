/*
 * Collects a card from the user and returns it to the calling screen as an activity result.
 * onCreate binds the fields, shows the amount passed in the intent and wires the done button to
 * onDone. onDone checks the input, builds a CreditCard and ends the activity with the intent from
 * buildResult, which puts the new card after the saved cards and marks it as the selected one.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;

import java.math.BigDecimal;

/**
 * Plain card screen (a stand-in for the billing service's card entry): the user types a card,
 * which is handed back to the refill screen. Nothing is charged here; the portal decides on the
 * payment when the refill is sent.
 */
public class BillPaymentActivity extends AppCompatActivity {
    private EditText numberView;
    private EditText nameView;
    private EditText monthView;
    private EditText yearView;
    private EditText securityCodeView;
    private CheckBox storeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_billing_card_entry);
        setTitle(R.string.wp_billing_paymentmethod_title);

        numberView = (EditText) findViewById(R.id.wp_billing_card_number);
        nameView = (EditText) findViewById(R.id.wp_billing_card_name);
        monthView = (EditText) findViewById(R.id.wp_billing_card_month);
        yearView = (EditText) findViewById(R.id.wp_billing_card_year);
        securityCodeView = (EditText) findViewById(R.id.wp_billing_card_cvv);
        storeView = (CheckBox) findViewById(R.id.wp_billing_card_store);

        // The amount arrives as a serializable BigDecimal under the RefillPaymentInformation key;
        // without it the amount line stays blank.
        BigDecimal amount = (BigDecimal) getIntent().getSerializableExtra("RefillPaymentInformation");
        TextView amountView = (TextView) findViewById(R.id.wp_billing_card_amount);
        amountView.setText(amount != null ? CurrencyFormatter.format(amount) : "");

        findViewById(R.id.wp_billing_card_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void onDone() {
        // Spaces are stripped first, so 4111 1111 1111 1111 counts as 16 digits.
        String number = numberView.getText().toString().replace(" ", "");
        // The number needs at least 12 characters, month and year must not be empty, and the
        // security code needs at least 3 characters. The error shows on the number field whichever
        // check failed, and the screen stays open.
        if (number.length() < 12 || monthView.length() == 0 || yearView.length() == 0 || securityCodeView.length() < 3) {
            numberView.setError(getString(R.string.wp_billing_card_incomplete));
            return;
        }
        CreditCard card = new CreditCard(number, nameView.getText().toString(), monthView.getText().toString(),
                yearView.getText().toString(), storeView.isChecked());
        setResult(RESULT_OK, buildResult(card, securityCodeView.getText().toString()));
        finish();
    }

    /**
     * The new card follows the saved cards passed in, and is the one chosen.
     */
    protected Intent buildResult(CreditCard card, String securityCode) {
        CreditCardsAndSettings cards = getIntent().getParcelableExtra("CreditCardsAndSettings");
        int savedCardCount = getIntent().getIntExtra("SavedCardCount", 0);
        // Without passed cards an empty set is used, and a missing SavedCardCount counts as 0, so
        // the new card gets index 0.
        if (cards == null) {
            cards = new CreditCardsAndSettings();
        }
        // Entries past the saved count are dropped so that only the saved cards come before the
        // new one. For example, three cards with SavedCardCount 2 lose the third, the new card is
        // added, and the selected index is 2.
        while (cards.getCreditCards().size() > savedCardCount) {
            cards.getCreditCards().remove(cards.getCreditCards().size() - 1);
        }
        cards.getCreditCards().add(card);

        Intent result = new Intent();
        result.putExtra("CreditCardsAndSettings", cards);
        result.putExtra("SelectedCardIndex", cards.getCreditCards().size() - 1);
        result.putExtra("SavedCardCount", savedCardCount);
        result.putExtra("SecurityCode", securityCode);
        return result;
    }
}
