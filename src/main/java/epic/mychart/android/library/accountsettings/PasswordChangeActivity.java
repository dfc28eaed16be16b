/*
 * Shows a form of current, new and confirmed password and sends the change as a SOAP request
 * through ServiceCallTask. A successful answer marks the sign-in as succeeded in AppConfig and
 * then loads the patient accesses. The workflow ends complete only when that load succeeds. Every
 * way out (submit, cancel and back) goes through finishWorkflow, which always broadcasts the
 * outcome and sets the activity result before finishing. The state and retained-object hooks keep
 * nothing of their own.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ResponseObject;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Changes the password ("{ws}_2012/changePassword"). Started by the sign-in flow when the password
 * has expired: after the change it loads the patient accesses (the flow goes on to the terms)
 * and reports back with the local broadcast "passwordChangeFinished" and the extra
 * "passwordChangeWorkflowComplete".
 */
public class PasswordChangeActivity extends PreLoginMyChartActivity {
    /**
     * Extra key for the reason. makeIntent stores the enum's name as a string, not the enum
     * itself.
     */
    private static final String EXTRA_REASON = "PasswordChangeActivity#reason";

    public enum ChangeReason {
        PasswordExpiry,
        UserRequested
    }

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private TextView errorText;

    public static Intent makeIntent(Context context, ChangeReason reason) {
        return new Intent(context, PasswordChangeActivity.class).putExtra(EXTRA_REASON, reason.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_password_change);
    }

    @Override
    protected void setupViews() {
        currentPassword = findViewById(R.id.wp_password_change_current);
        newPassword = findViewById(R.id.wp_password_change_new);
        confirmPassword = findViewById(R.id.wp_password_change_confirm);
        errorText = findViewById(R.id.wp_password_change_error);
        Button submit = findViewById(R.id.wp_password_change_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        Button cancel = findViewById(R.id.wp_password_change_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel and back both end the workflow incomplete with PasswordExpired, so the
                // result still reports the expired password.
                finishWorkflow(false, PreLoginFlow.LoginResult.PasswordExpired);
            }
        });
    }

    private void submit() {
        String newValue = newPassword.getText().toString();
        // Checks only that the new password is non-empty and typed the same twice. The current
        // password is left for the server to judge.
        if (newValue.isEmpty() || !newValue.equals(confirmPassword.getText().toString())) {
            errorText.setText(R.string.wp_password_change_mismatch);
            return;
        }
        // Clears the message of an earlier try before the request goes out.
        errorText.setText("");
        ServiceCallTask<String> task = new ServiceCallTask<>(this, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                ChangePasswordResponse result = JsonUtil.parseElement(response, "ChangePasswordResponse", ChangePasswordResponse.class);
                // A null result counts as failure, the same as Success=false. The server's Message
                // is shown when present, and the generic server error otherwise.
                if (result != null && result.success) {
                    // Set before the patient-access load, so the status already reads Success even
                    // if that load then fails and the workflow ends with its error.
                    AppConfig.put("login_status", PreLoginFlow.LoginResult.Success);
                    PreLoginFlow.fetchPatientAccesses(new PreLoginFlow.PatientAccessCallback() {
                        @Override
                        public void onSucceeded() {
                            finishWorkflow(true, PreLoginFlow.LoginResult.Success);
                        }

                        @Override
                        public void onError(PreLoginFlow.LoginResult errorType) {
                            finishWorkflow(false, errorType);
                        }
                    });
                } else {
                    errorText.setText(result == null || result.message == null ? getString(R.string.wp_generic_alert_servererror) : result.message);
                }
            }

            @Override
            public void onError(ServiceError error) {
                errorText.setText(R.string.wp_generic_alert_servererror);
            }
        });
        try {
            // The request is built for the same service version the task is set to below. An
            // IOException while building means nothing is posted and the generic error is shown.
            SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2012_Service);
            request.startDocument();
            request.startElement("ChangePasswordRequest");
            request.addElement("CurrentPassword", currentPassword.getText().toString());
            request.addElement("NewPassword", newValue);
            request.endElement("ChangePasswordRequest");
            request.endDocument();
            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2012_Service);
            task.post("changePassword", request.toString());
        } catch (IOException e) {
            errorText.setText(R.string.wp_generic_alert_servererror);
        }
    }

    private void finishWorkflow(boolean complete, PreLoginFlow.LoginResult result) {
        // The broadcast goes out on every path. On completion this same intent, with the extra
        // true, also becomes the activity result. On cancel or error the result carries the flow's
        // LoginResult instead.
        Intent intent = new Intent("passwordChangeFinished").putExtra("passwordChangeWorkflowComplete", complete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (complete) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, PreLoginFlow.createResultIntent(result));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWorkflow(false, PreLoginFlow.LoginResult.PasswordExpired);
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Nothing is retained across recreation, so restoreRetainedObject always reports false.
     */
    @Override
    protected Object getRetainedObject() {
        return null;
    }

    @Override
    protected boolean restoreRetainedObject(Object retained) {
        return false;
    }

    /**
     * The form needs nothing from the server before it is shown.
     */
    @Override
    protected boolean isContentLoaded() {
        return true;
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void showContent() {
        // Puts the cursor in the current-password field once the form is shown.
        currentPassword.requestFocus();
    }

    /**
     * The answer of the change: whether it was taken and, if not, why.
     */
    public static class ChangePasswordResponse implements ResponseObject {
        private boolean success;
        private String message;

        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
            // Reads events until continueParsing reports the end tag. Names match ignoring case,
            // so <success> counts too. Anything other than "true" (in any case) leaves success
            // false, and a reply without Success or Message keeps false and null.
            int eventType = parser.next();
            while (JsonUtil.continueParsing(parser, eventType, endTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("Success".equalsIgnoreCase(parser.getName())) {
                        success = Boolean.parseBoolean(parser.nextText());
                    } else if ("Message".equalsIgnoreCase(parser.getName())) {
                        message = parser.nextText();
                    }
                }
                eventType = parser.next();
            }
        }
    }
}
