/*
 * Progress dialog built from the dialog_spinner layout that shows a message passed in through
 * getInstance.
 */
package com.elvera.wellspanmobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LoadingFragment extends DialogFragment
{
    private static final String EXTRAS_MESSAGE = "com.brivitra.message";

    /**
     * Create instances through this factory, since onCreateDialog reads the message from the
     * arguments bundle, which the system keeps when it recreates the dialog.
     */
    public static LoadingFragment getInstance(String message)
    {
        Bundle args = new Bundle();
        args.putString(EXTRAS_MESSAGE, message);

        LoadingFragment frag = new LoadingFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_spinner, null);

        TextView message = view.findViewById(R.id.message);
        // Reads the message back from the arguments set in getInstance, so a LoadingFragment built
        // without them has nothing to show.
        message.setText(getArguments().getString(EXTRAS_MESSAGE));

        builder.setView(view);

        return builder.create();
    }
}
