/*
 * Static helpers that build an AlertDialog and show it at once. show takes resource ids and an
 * optional listener; showAlert takes plain strings and an OK button that only dismisses.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class AlertDialogs {
    private AlertDialogs() {
    }

    /**
     * Told when an alert from show is dismissed, and which button was pressed.
     */
    public interface Callback {
        void onDismiss(DialogInterface dialog);

        void onButtonClick(DialogInterface dialog, int which);
    }

    /**
     * An alert from string resources (0: no title; 0: the default OK button); the callback may be
     * null.
     */
    public static void show(Context context, int titleRes, int messageRes, int buttonRes, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes != 0 ? buttonRes : android.R.string.ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onButtonClick(dialog, which);
                    }
                })
                .setOnDismissListener(dialog -> {
                    if (callback != null) {
                        callback.onDismiss(dialog);
                    }
                });
        // The title is set only for a nonzero id, so 0 shows an alert with a message and no title.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.show();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
