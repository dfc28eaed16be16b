/*
 * Builds removable Rx-number input rows and reads them back. CreateRxLayout wraps a
 * TextInputLayout, inflated from the template_rxnumber layout, in its own horizontal LinearLayout
 * row. A touch listener on the field removes that row from the llPrescriptionRefills container
 * found through mainView. GetRefills and validate both walk a container two levels deep: its
 * LinearLayout children, then their TextInputLayout children. Each field's text is trimmed before
 * use; GetRefills skips blank fields, while validate marks each blank field with an error.
 */
package com.elvera.wellspanmobileapp.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.elvera.wellspanmobileapp.Models.Refill;
import com.elvera.wellspanmobileapp.R;

import java.util.ArrayList;

public class RxControlHelper {

    /**
     * rxNumber must be non-null; an empty string leaves the field blank, and any other value is
     * prefilled.
     */
    public static LinearLayout CreateRxLayout(final View mainView, final Context c,String rxNumber) {
        final LinearLayout llRxControl = CreateLinearLayout(c);

        TextInputLayout rxTextInput = CreateTextInputLayout(c, llRxControl, mainView);
        llRxControl.addView(rxTextInput);

        if(!rxNumber.isEmpty()) {
            // The template's EditText is located by its "rx_number" tag, not by an id.
            EditText rxNumberActual = rxTextInput.findViewWithTag("rx_number");
            rxNumberActual.setText(rxNumber);
        }

        return llRxControl;
    }

    private static LinearLayout CreateLinearLayout(final Context c) {
        LinearLayout llRxControl = new LinearLayout(c);
        LinearLayout.LayoutParams llRxControlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        llRxControlParams.setMargins(10, 0, 10, 0);
        llRxControl.setId(View.generateViewId());
        llRxControl.setLayoutParams(llRxControlParams);
        llRxControl.setOrientation(LinearLayout.HORIZONTAL);
        return llRxControl;
    }

    private static TextInputLayout CreateTextInputLayout(Context c, final LinearLayout ll, final View mainView) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflating with a null root drops the template's own layout params, which is why params
        // are set explicitly before returning.
        TextInputLayout til = (TextInputLayout) inflater.inflate(R.layout.template_rxnumber, null);

        final EditText rxTextInput = til.findViewWithTag("rx_number");
        // A tap released on the right-hand drawable removes this Rx row
        rxTextInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // getTotalPaddingRight includes the right compound drawable, so this tests for
                    // a release over that icon. For example, with width 400 and total right
                    // padding 60, a release at x of 340 or more removes the row.
                    if (event.getX() >= (rxTextInput.getWidth() - rxTextInput.getTotalPaddingRight())) {
                        // The container is looked up at tap time, and returning true consumes the
                        // event so the tap is not also handled as a normal touch on the field.
                        LinearLayout layout = mainView.findViewById(R.id.llPrescriptionRefills);
                        layout.removeView(ll);
                        return true;
                    }
                }
                return false;
            }
        });

        // A weight of 1.0 lets the input fill the row's remaining width.
        LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        til.setLayoutParams(tilParams);
        return til;
    }

    /**
     * Children are read in layout order. For example, rows holding "123", "  " and " 45 " yield
     * two Refills, "123" and "45".
     */
    public static ArrayList<Refill> GetRefills(ViewGroup view) {
        ArrayList<Refill> refills = new ArrayList<Refill>();
        int viewCount = view.getChildCount();

        for (int i = 0; i < viewCount; i++) {
                View uiElement = view.getChildAt(i);
                if (uiElement instanceof LinearLayout) {
                    ViewGroup llRefill = (ViewGroup) uiElement;
                    int llRefillCount = llRefill.getChildCount();
                    for(int j = 0; j < llRefillCount; j++){
                        View uiRefill = llRefill.getChildAt(j);
                        if (uiRefill instanceof TextInputLayout) {
                            TextInputLayout rxTextInputLayout = (TextInputLayout)uiRefill;
                            EditText rxText = rxTextInputLayout.getEditText();
                            String gotNumber = rxText.getText().toString().trim();
                            if(!gotNumber.isEmpty())
                                refills.add(new Refill(gotNumber));
                        }
                    }
                }
        }

        return refills;
    }

    /**
     * Returns true only when every Rx field under llPrescriptionRefills is non-blank after
     * trimming; an empty container returns true.
     */
    public static boolean validateRxNumbers(View mainView){
        ViewGroup llPrescriptionRefills = mainView.findViewById(R.id.llPrescriptionRefills);
        return validate(mainView, llPrescriptionRefills);
    }

    private static boolean validate(View mainView, ViewGroup viewGroup) {
        int viewCount = viewGroup.getChildCount();
        // The loop does not stop at the first failure, so every blank field gets its error message
        // in one pass.
        boolean val = true;

        for (int i = 0; i < viewCount; i++) {
            View uiElement = viewGroup.getChildAt(i);
            if (uiElement instanceof LinearLayout) {
                ViewGroup llRefill = (ViewGroup) uiElement;
                int llRefillCount = llRefill.getChildCount();
                for (int j = 0; j < llRefillCount; j++) {
                    View uiRefill = llRefill.getChildAt(j);
                    if (uiRefill instanceof TextInputLayout) {
                        TextInputLayout rxTextInputLayout = (TextInputLayout) uiRefill;
                        EditText rxText = rxTextInputLayout.getEditText();
                        String gotNumber = rxText.getText().toString().trim();
                        if (!gotNumber.isEmpty()) {
                            // Clears any error left from an earlier failed validation once the
                            // field has text.
                            rxTextInputLayout.setErrorEnabled(false);
                        } else {
                            rxTextInputLayout.setErrorEnabled(true);
                            rxTextInputLayout.setError(mainView.getContext().getString(R.string.validation_rxnumber_required));
                            val = false;
                        }
                    }
                }
            }
        }

        return val;
    }
}
