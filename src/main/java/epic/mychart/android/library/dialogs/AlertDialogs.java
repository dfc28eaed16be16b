package epic.mychart.android.library.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class AlertDialogs {
    private AlertDialogs() {
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
