/*
 * Shows an alert listing organization names, built only from arguments that newInstance stores.
 * Because everything lives in the arguments bundle, the framework can recreate the popup from it.
 * onCreateDialog joins the names one per line and applies the title, the optional OK button and
 * the outside-tap setting.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup naming the organizations that a piece of shown data came from.
 */
public class H2GDataSourceFragment extends DialogFragment {
    /**
     * Argument keys; onCreateDialog reads each value back under the same constant.
     */
    private static final String KEY_ORGANIZATIONS = ".core.ui.H2GDataSourceFragment.KEY_ORGANIZATIONS";
    private static final String KEY_TITLE = ".core.ui.H2GDataSourceFragment.KEY_TITLE";
    private static final String KEY_SHOW_CLOSE = ".core.ui.H2GDataSourceFragment.KEY_SHOW_CLOSE";
    private static final String KEY_CANCEL_OUTSIDE = ".core.ui.H2GDataSourceFragment.KEY_CANCEL_OUTSIDE";

    /**
     * @param showCloseButton whether the popup has a close button
     * @param cancelOnTouchOutside whether a tap outside the popup closes it
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizations, String title, boolean showCloseButton, boolean cancelOnTouchOutside) {
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle bundle = new Bundle();
        // Copied into an ArrayList so the bundle holds a Serializable list that is independent of
        // the caller's; a null list throws here.
        bundle.putSerializable(KEY_ORGANIZATIONS, new ArrayList<>(organizations));
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_SHOW_CLOSE, showCloseButton);
        bundle.putBoolean(KEY_CANCEL_OUTSIDE, cancelOnTouchOutside);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        StringBuilder names = new StringBuilder();
        for (Object organization : (List<?>) args.getSerializable(KEY_ORGANIZATIONS)) {
            // A newline goes only before the second and later names, so names A and B give "A\nB"
            // with no trailing break.
            names.append(names.length() > 0 ? "\n" : "").append(((PEOrganizationInfo) organization).getOrganizationName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(names);
        if (args.getBoolean(KEY_SHOW_CLOSE)) {
            // A null listener still closes the dialog when OK is tapped.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_CANCEL_OUTSIDE));
        return dialog;
    }
}
