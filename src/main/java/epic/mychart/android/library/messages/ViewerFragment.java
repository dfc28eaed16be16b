/*
 * Shows the offered viewers as a checklist with the chosen ones ticked, and on OK passes the
 * ticked viewers to the hosting activity. Everything it needs goes through the arguments bundle in
 * newInstance, so the dialog can be rebuilt from them. Only the info text is kept, not the whole
 * info object. Cancel sends nothing.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * Lets the user pick who, of the viewers offered, sees the message. The activity is the listener.
 */
public class ViewerFragment extends DialogFragment {
    public interface Listener {
        void onViewersChanged(ArrayList<MessageViewer> viewers);
    }

    private static final String ARG_OFFERED = "offered";
    private static final String ARG_CHOSEN = "chosen";
    private static final String ARG_INFO = "info";

    public static ViewerFragment newInstance(ArrayList<MessageViewer> offered, ArrayList<MessageViewer> chosen, GetMessageViewersResponse.ViewerInfo info) {
        ViewerFragment fragment = new ViewerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_OFFERED, offered);
        args.putParcelableArrayList(ARG_CHOSEN, chosen);
        // A null info stores no text, and the dialog then uses the default title.
        args.putString(ARG_INFO, info != null ? info.getText() : null);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both lists must have been passed to newInstance. Ticks are matched with contains, which
        // uses MessageViewer.equals and so compares record ids.
        ArrayList<MessageViewer> offered = requireArguments().getParcelableArrayList(ARG_OFFERED);
        ArrayList<MessageViewer> chosen = requireArguments().getParcelableArrayList(ARG_CHOSEN);
        CharSequence[] names = new CharSequence[offered.size()];
        boolean[] checked = new boolean[offered.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = offered.get(i).getName();
            checked[i] = chosen.contains(offered.get(i));
        }
        String info = requireArguments().getString(ARG_INFO);
        return new AlertDialog.Builder(requireContext())
                .setTitle(info != null ? info : getString(R.string.wp_compose_viewers_title))
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> {
                    // The result is built from the ticks the checklist updated, in the offered
                    // order. The hosting activity must implement Listener, or the cast below
                    // fails.
                    ArrayList<MessageViewer> result = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            result.add(offered.get(i));
                        }
                    }
                    ((Listener) requireActivity()).onViewersChanged(result);
                })
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .create();
    }
}
