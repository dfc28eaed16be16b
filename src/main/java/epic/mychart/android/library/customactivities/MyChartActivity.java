/*
 * Base screen that sets the theme before super.onCreate and closes itself when a sign-in is
 * required but no user is signed in. It reads intent values with a fallback to a link's query
 * parameters. It owns one reused loading dialog, which onDestroy dismisses. It shows no dialogs
 * once the screen is finishing.
 */
package epic.mychart.android.library.customactivities;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.AppConfig;

import java.util.ArrayList;

/**
 * Base of the library's screens: loading dialog and alerts. A screen that needs a signed-in
 * user closes itself when there is none.
 */
public abstract class MyChartActivity extends AppCompatActivity {
    private ProgressDialog loadingDialog;

    /**
     * The default requires a signed-in user. Subclasses return false for screens that may open
     * without one.
     */
    protected boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views created afterwards use it.
        setTheme(R.style.MyChartTheme_Light);
        super.onCreate(savedInstanceState);
        if (isLoginRequired() && !AppConfig.isLoggedIn()) {
            // finish() does not end onCreate. A subclass's onCreate keeps running after this
            // returns, so it can check isFinishing().
            finish();
        }
    }

    /**
     * The intent's string extra; for a screen a link opened, which has none, the link's query
     * parameter of that name (DeepLinkManager hands them in "queryparameters").
     */
    protected String getStringExtra(String extra, String linkParameter) {
        String value = getIntent().getStringExtra(extra);
        ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        // Query parameters are used only when the extra is missing, so a present extra always
        // wins. Names match without regard to case, and the first match wins. With no match the
        // result is null.
        if (value == null && parameters != null) {
            for (Parameter parameter : parameters) {
                if (linkParameter.equalsIgnoreCase(parameter.getName())) {
                    return parameter.getValue();
                }
            }
        }
        return value;
    }

    public void showLoadingDialog(String message) {
        // A screen that is closing shows no dialog.
        if (isFinishing()) {
            return;
        }
        // One dialog is made on first use and then reused, so later calls only change its message.
        // It cannot be cancelled, so the back key does not dismiss it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        // Does nothing when no dialog was ever made or it is already hidden, so it can be called
        // any number of times.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An alert with the message; with closeActivity the screen closes when it is dismissed.
     */
    public void showAlert(String message, String title, final boolean closeActivity) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (closeActivity) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Tells the user that a call failed and marks the error handled.
     */
    public void showErrorAlert(ServiceError error, boolean closeActivity) {
        // The error is marked handled even when the screen is finishing and showAlert shows
        // nothing. The message is the generic server-error text, not text taken from the error.
        error.setHandled(true);
        showAlert(getString(R.string.wp_generic_alert_servererror), getString(R.string.wp_generic_failure_title), closeActivity);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the base onDestroy so it does not outlive the screen's
        // window.
        hideLoadingDialog();
        super.onDestroy();
    }
}
