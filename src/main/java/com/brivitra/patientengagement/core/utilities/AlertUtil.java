package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Alerts shown as dialog fragments, their buttons in the organization's tint colour.
 */
public class AlertUtil {

    public static AlertDialogFragment makeAlertFragment(Context context, IPETheme theme, String title, String message, boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.buttonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public static class AlertDialogFragment extends DialogFragment {
        private String title;
        private String message;
        private int buttonColor;
        private final String[] buttonTexts = new String[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public void addPositiveButton(String text, DialogInterface.OnClickListener listener) {
            setButton(0, text, listener);
        }

        public void addNegativeButton(String text, DialogInterface.OnClickListener listener) {
            setButton(1, text, listener);
        }

        public void addNeutralButton(String text, DialogInterface.OnClickListener listener) {
            setButton(2, text, listener);
        }

        private void setButton(int index, String text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            listeners[index] = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message);
            if (buttonTexts[0] != null) {
                builder.setPositiveButton(buttonTexts[0], listeners[0]);
            }
            if (buttonTexts[1] != null) {
                builder.setNegativeButton(buttonTexts[1], listeners[1]);
            }
            if (buttonTexts[2] != null) {
                builder.setNeutralButton(buttonTexts[2], listeners[2]);
            }
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int button : buttons) {
                dialog.getButton(button).setTextColor(buttonColor);
            }
        }
    }
}
