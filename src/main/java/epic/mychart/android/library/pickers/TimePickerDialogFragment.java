/*
 * Shows a time picker in an alert dialog with OK, Date only and Cancel buttons, and reports
 * through OnTimeSetListener. Create it with newInstance. The start time and range go into the
 * arguments, and the message and subtitle setters add to them before the dialog is built. The
 * listener is a plain field, lost on recreation, when the activity is used instead. OK and Date
 * only close the dialog only if the listener returns true, and every close ends with
 * onTimePickerDismissed and the timeSet flag.
 */
package epic.mychart.android.library.pickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

/**
 * Asks for a time of day. The chosen time goes to the listener, or to the hosting activity when
 * no listener is given; "Date only" sends -1 for each part.
 */
public class TimePickerDialogFragment extends DialogFragment {

    public interface OnTimeSetListener {
        /**
         * @return whether the dialog may close
         */
        boolean onTimeSet(TimePickerDialogFragment dialog, int hour, int minute);

        /**
         * @param timeSet whether a time was chosen before the dialog closed
         */
        void onTimePickerDismissed(boolean timeSet);
    }

    /**
     * The times that may be picked: any, or only from now on. The listener checks a chosen time
     * against it.
     */
    public enum TimeRange {
        All,
        Future
    }

    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_RANGE = "range";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SUBTITLE = "subtitle";

    private OnTimeSetListener listener;
    /**
     * Becomes true at the first OK tap, whether or not the listener then accepts the time, and is
     * never reset. Date only and Cancel leave it as it is.
     */
    private boolean timeSet;

    /**
     * Hour is in 24-hour form, 0 to 23, as TimePicker.setHour takes it.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute, TimeRange range, OnTimeSetListener listener) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hour);
        args.putInt(KEY_MINUTE, minute);
        args.putString(KEY_RANGE, range.name());
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * This and setSubtitle write into the arguments created by newInstance. They must run before
     * the dialog is built, since only onCreateDialog reads them.
     */
    public void setMessage(CharSequence message) {
        getArguments().putCharSequence(KEY_MESSAGE, message);
    }

    public void setSubtitle(String subtitle) {
        getArguments().putString(KEY_SUBTITLE, subtitle);
    }

    private OnTimeSetListener getListener() {
        // Falls back to the activity when the field is null. The activity must then implement
        // OnTimeSetListener, or the cast fails.
        return listener != null ? listener : (OnTimeSetListener) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getLayoutInflater().inflate(R.layout.wp_time_picker_dialog, null);
        final TimePicker picker = view.findViewById(R.id.wp_time_picker);
        picker.setHour(args.getInt(KEY_HOUR));
        picker.setMinute(args.getInt(KEY_MINUTE));
        ((TextView) view.findViewById(R.id.wp_time_picker_message)).setText(args.getCharSequence(KEY_MESSAGE));
        ((TextView) view.findViewById(R.id.wp_time_picker_subtitle)).setText(args.getString(KEY_SUBTITLE));

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.wp_datetimepicker_dateonly, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Button listeners are set once the dialog shows, when its buttons exist. Replacing them
        // stops the automatic close, so the listener's answer decides whether the dialog closes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeSet = true;
                        if (getListener().onTimeSet(TimePickerDialogFragment.this, picker.getHour(), picker.getMinute())) {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves timeSet unchanged, so a close that follows only a Date only tap
                        // reports false.
                        if (getListener().onTimeSet(TimePickerDialogFragment.this, -1, -1)) {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called for every close, including Cancel, back or a tap outside. The target may be null
        // when no listener is set and no activity is attached.
        OnTimeSetListener target = getListener();
        if (target != null) {
            target.onTimePickerDismissed(timeSet);
        }
    }
}
