/*
 * Shows a date picker in an alert dialog with OK, Clear and Cancel buttons, and reports the result
 * through OnDateSetListener. The starting date, range, message and button text live in the
 * arguments bundle, which is read when the dialog is built. The listener is a plain field, so it
 * is lost when the fragment is recreated, and the activity is used instead. OK and Clear close the
 * dialog only if the listener returns true, and every close ends with onDatePickerDismissed.
 */
package epic.mychart.android.library.pickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

import java.util.Calendar;

/**
 * Asks for a date. The chosen date goes to the listener, or to the hosting activity when no
 * listener is given; Clear sends -1 for each part.
 */
public class DatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        /**
         * @return whether the dialog may close
         */
        boolean onDateSet(DatePickerDialogFragment dialog, int year, int month, int day);

        void onDatePickerDismissed();
    }

    /**
     * The dates that may be picked.
     */
    public enum DateRange {
        All,
        Future
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_RANGE = "range";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";

    private OnDateSetListener listener;

    public DatePickerDialogFragment() {
    }

    /**
     * Month is zero-based, as DatePicker.updateDate takes it, and onDateSet later returns it in
     * the same form.
     */
    public DatePickerDialogFragment(int year, int month, int day, DateRange range, OnDateSetListener listener) {
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);
        args.putString(KEY_RANGE, range.name());
        setArguments(args);
        this.listener = listener;
    }

    /**
     * This and setPositiveButtonText write into the arguments. So they need the constructor that
     * creates them, and they must run before the dialog is built.
     */
    public void setMessage(CharSequence message) {
        getArguments().putCharSequence(KEY_MESSAGE, message);
    }

    public void setPositiveButtonText(String text) {
        getArguments().putString(KEY_POSITIVE, text);
    }

    private OnDateSetListener getListener() {
        // A null field, as after recreation through the empty constructor, falls back to the
        // activity. The activity must then implement OnDateSetListener, or the cast fails.
        return listener != null ? listener : (OnDateSetListener) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getLayoutInflater().inflate(R.layout.wp_date_picker_dialog, null);
        final DatePicker picker = view.findViewById(R.id.wp_date_picker);
        picker.updateDate(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
        if (DateRange.Future.name().equals(args.getString(KEY_RANGE))) {
            // Clears the time of day so the minimum is midnight today: at 15:30 the limit is
            // 00:00, and today can still be picked.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            picker.setMinDate(today.getTimeInMillis());
        }
        TextView messageView = view.findViewById(R.id.wp_date_picker_message);
        // With no message stored this sets null, which leaves the text empty.
        messageView.setText(args.getCharSequence(KEY_MESSAGE));

        String positive = args.getString(KEY_POSITIVE);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(positive != null ? positive : getString(android.R.string.ok), null)
                .setNeutralButton(R.string.wp_datetimepicker_clear, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // AlertDialog buttons exist only once the dialog is shown. Replacing their click listeners
        // stops the automatic close, so the listener's answer decides whether the dialog closes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Commits any value still being typed into the picker before it is read.
                        picker.clearFocus();
                        if (getListener().onDateSet(DatePickerDialogFragment.this,
                                picker.getYear(), picker.getMonth(), picker.getDayOfMonth())) {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener().onDateSet(DatePickerDialogFragment.this, -1, -1, -1)) {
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
        // Runs on every close: after an accepted OK or Clear, after Cancel or back, or after a tap
        // outside. The target may be null when no listener is set and the fragment has no
        // activity.
        OnDateSetListener target = getListener();
        if (target != null) {
            target.onDatePickerDismissed();
        }
    }
}
