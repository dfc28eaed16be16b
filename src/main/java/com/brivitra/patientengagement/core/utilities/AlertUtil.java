package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.IPETheme;

public final class AlertUtil {
    private AlertUtil() {
    }

    /**
     * A themed alert that a component host shows as a dialog fragment.
     */
    public static AlertDialogFragment makeAlertFragment(Context context, IPETheme theme, String title, String message, Boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.theme = theme;
        fragment.setCancelable(cancelable != null && cancelable);
        return fragment;
    }

    public static class AlertDialogFragment extends DialogFragment {
        private String title;
        private String message;
        private IPETheme theme;
        private String okText;
        private DialogInterface.OnClickListener okListener;

        public void addOKButton(Context context, DialogInterface.OnClickListener listener) {
            okText = context.getString(android.R.string.ok);
            okListener = listener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setMessage(message);
            if (okText != null) {
                builder.setPositiveButton(okText, okListener);
            }
            AlertDialog dialog = builder.create();
            if (okText != null && theme != null) {
                dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(theme.getBrandedColor(requireContext(), IPETheme.BrandedColor.TINT_COLOR)));
            }
            return dialog;
        }
    }
}
