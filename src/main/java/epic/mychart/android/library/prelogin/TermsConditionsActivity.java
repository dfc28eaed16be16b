/*
 * Shows the pre-login terms and conditions, or a proxy disclaimer, and ends the login step
 * according to the user's choice. loadContent clears the secondary login data and asks
 * PreLoginFlow for the terms. On success the session holds are acquired, the patient-list
 * placeholder is filled with names, and the HTML is shown in a WebView. Accept goes through
 * acceptTermsConditions and then fetchPushDetails before finishing with success, while decline
 * reports to the server and ends the session. finishWorkflow both broadcasts the outcome locally
 * and sets the activity result. The session holds are released in onDestroy unless the terms were
 * accepted or the activity is only being recreated.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.general.RequestRecord;
import epic.mychart.android.library.general.TermsDisclaimerState;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.session.SessionResetter;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.StringChecks;

import java.util.List;

public class TermsConditionsActivity extends PreLoginMyChartActivity {

    /**
     * Handed across recreation by getRetainedObject; its text is rewritten with patient names
     * before it is first shown.
     */
    private TermsConditions conditions;
    private boolean hasConditions; // true when the terms were restored from a retained instance
    private boolean termsLoaded; // true once the terms were loaded
    private boolean releaseOnDestroy = true; // when true, session data is released in onDestroy

    @Override
    protected boolean isLoginRequired()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_terms_conditions);

        if (!this.isFinishing())
        {
            if (CurrencyFormatter.handleFinishFlow(savedInstanceState, this))
            {
                return;
            }

            // Show alert based on state of terms/disclaimers
            String alertText = getAlertMessage();
            if (!StringChecks.isNullOrEmpty(alertText))
            {
                showAlert(alertText, "", false);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Release the session data that loading the terms acquired, unless the terms were accepted
        // or the activity is recreated for a configuration change (the new one keeps the terms).
        if (releaseOnDestroy && conditions != null && !isChangingConfigurations())
        {
            // Because conditions is set only after the acquire calls in onTermsLoaded (or comes
            // from an instance that made them), each release here pairs with an earlier acquire.
            SessionEventLogger.release();
            SessionResetter.release();
        }
    }

    private String getAlertMessage()
    {
        // Only PROXYDISCLAIMERONLY and UPDATEDTERMS produce a message; any other state yields an
        // empty string, so onCreate shows no alert.
        TermsDisclaimerState result = AppConfig.getTermsDisclaimerState();
        switch (result)
        {
            case PROXYDISCLAIMERONLY:
                return AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.GRANTED_PATIENT_ACCESS);
            case UPDATEDTERMS:
                return getString(R.string.wp_login_updatedtermsconditionsalert);
            default:
                return "";
        }
    }

    @Override
    protected void setupViews()
    {
        Button acceptButton = findViewById(R.id.TermsConditions_Accept);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Upon seeing the conditions, user may click accept and continue to workflow
                showLoadingDialog(getString(R.string.wp_loadingdialog_general));
                // The loading dialog stays up until finishWorkflow hides it, on both the failure
                // and the success path.
                PreLoginFlow.acceptTermsConditions(new PreLoginFlow.TermsAcceptCallback()
                {
                    @Override
                    public void onFailed()
                    {
                        finishWorkflow(false, PreLoginFlow.LoginResult.LoginServerError);
                    }

                    @Override
                    public void onSucceeded()
                    {
                        // The loaded push details value is not used; the workflow finishes only
                        // once this callback fires, and no failure callback is supplied here.
                        PreLoginFlow.fetchPushDetails(new PreLoginFlow.PushLookupCallback()
                        {
                            @Override
                            public void onDetailsLoaded(String pushDetails)
                            {
                                // Cleared before finishing so that onDestroy keeps the session
                                // holds acquired with the terms after a successful accept.
                                releaseOnDestroy = false;

                                // Done: pass control back to calling activity
                                finishWorkflow(true, null);
                            }
                        });
                    }
                });
            }
        });

        Button declineButton = findViewById(R.id.TermsConditions_Decline);
        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Report the decline to the server, then end the session
                CurrencyFormatter.sendRequest(new RequestRecord(RequestRecord.RequestId.DeclineTermsAndConditions, RequestRecord.RequestMethod.Put, "", true));

                CurrencyFormatter.endSession();

                finishWorkflow(false, PreLoginFlow.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState){}

    @Override
    protected Object getRetainedObject()
    {
        return conditions;
    }

    @Override
    protected boolean restoreRetainedObject(Object retained)
    {
        // A null retained object leaves hasConditions false, so the method reports that nothing
        // was restored.
        if (retained != null)
        {
            conditions = (TermsConditions) retained;
            hasConditions = true;
        }
        return hasConditions;
    }

    @Override
    protected boolean isContentLoaded()
    {
        // True after a restore from a retained instance or once a fetch has completed, whichever
        // happened.
        return hasConditions || termsLoaded;
    }

    @Override
    protected void loadContent()
    {
        // Clear the stored secondary login data for this account
        SecondaryLoginPrefs.store(AppConfig.getAuthenticateResponse().getAccountId(), null);

        // warningOnly is true exactly when the state is PROXYDISCLAIMERONLY, matching the
        // disclaimer alert chosen in getAlertMessage.
        loadTermsConditions(AppConfig.getTermsDisclaimerState() == TermsDisclaimerState.PROXYDISCLAIMERONLY);
    }

    private void loadTermsConditions(boolean warningOnly)
    {
        PreLoginFlow.fetchTermsConditions(warningOnly, new PreLoginFlow.TermsConditionsCallback()
        {
            @Override
            public void onTermsLoaded(TermsConditions conditions)
            {
                // Terms loaded: show them
                SessionEventLogger.acquire();
                SessionResetter.acquire();
                TermsConditionsActivity.this.conditions = conditions;

                // fill in the patient list
                String formatted = insertPatientList(TermsConditionsActivity.this.conditions.getText());
                // The filled-in text is written back, so a retained instance already holds the
                // names and showContent does not need to insert them again.
                TermsConditionsActivity.this.conditions.setText(formatted);

                // Show the terms conditions
                showContent();
                TermsConditionsActivity.this.termsLoaded = true;
            }

            @Override
            public void onFailed()
            {
                finishWorkflow(false, PreLoginFlow.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    // Replace the patient list placeholder with the names of the accessible patients
    private String insertPatientList(String withoutNames)
    {
        // Names are wrapped in bold tags and joined by the primary separator, with the localized
        // "and" before the last one.
        List<PatientAccess> patientAccesses = AppConfig.getPatientAccesses();

        StringBuilder patientNames = new StringBuilder();
        int accesses = patientAccesses.size();
        // Example with accesses A, B, C for an account that is the patient. At i=0 nothing is
        // appended. At i=1 the builder is still empty, so no separator is added, then B is
        // appended. At i=2 it is the last entry, so " and " is added before C. The result is
        // "<b>B</b> and <b>C</b>". For a non-patient account the result is A, separator, B, " and
        // ", C.
        for (int i = 0; i < accesses; i++)
        {
            if (patientNames.length() > 0)
            {
                // Support 3+ things: a, b and c
                if (i == accesses - 1)
                {
                    patientNames.append(" " + getString(R.string.wp_general_and) + " ");
                }
                else
                {
                    patientNames.append(AccessErrorHelper.resolveString(this, AccessErrorHelper.AccessErrorType.LIST_SEPARATOR_PRIMARY));
                }
            }

            // The first entry is skipped when the current account is the patient
            if ((i == 0 && !AppConfig.getAuthenticateResponse().isPatient()) || i > 0)
            {
                patientNames.append("<b>");
                patientNames.append(getPatientDisplayName(patientAccesses.get(i)));
                patientNames.append("</b>");
            }
        }

        // The \Q...\E quoting makes the marker match literally. An empty access list replaces it
        // with an empty string.
        return withoutNames.replaceAll("\\Q@MYCHART@PATIENTLIST@\\E", patientNames.toString());
    }

    private String getPatientDisplayName(PatientAccess access)
    {
        // Self uses the display-name formatter and others the plain name. Both are HTML-escaped
        // because they are inserted into the HTML text.
        if (access.isSelf())
        {
            return Html.escapeHtml(PatientNameFormatter.getDisplayName(this, access, false));
        }
        else
        {
            return Html.escapeHtml(PatientNameFormatter.getName(access));
        }
    }

    @Override
    protected void showContent()
    {
        // Escape all %'s except those that seem to be part of percent-encoded sequences
        String escaped = conditions.getText().replaceAll("%(?![0-9a-fA-F]{2})", "%25");

        // Load the HTML into the WebView
        WebView termsWebView = findViewById(R.id.TermsConditions_Text);
        // If the layout has no such view, nothing is loaded and no error is raised.
        if (termsWebView != null)
        {
            termsWebView.loadDataWithBaseURL(null, StringChecks.wrapHtml(getApplicationContext(), escaped), "text/html", "UTF-8", null);
        }
    }

    private void finishWorkflow(boolean success, PreLoginFlow.LoginResult result)
    {
        // Notify listeners either way
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent completedIntent;
        // Success sends a bare intent, while failure uses the result intent built from the
        // LoginResult. Both get the same action and extra, so listeners tell them apart by the
        // boolean extra.
        if (success)
        {
            completedIntent = new Intent();
        }
        else
        {
            completedIntent = PreLoginFlow.createResultIntent(result);
        }
        completedIntent.setAction("termsConditionsFinished");
        completedIntent.putExtra("termsConditionsWorkflowComplete", success);
        broadcastManager.sendBroadcast(completedIntent);

        hideLoadingDialog();

        // Be sure onActivityResult is handled as well
        if (success)
        {
            // The same intent is also returned as the activity result: 10000 on success,
            // RESULT_CANCELED otherwise.
            TermsConditionsActivity.this.setResult(10000, completedIntent);
        }
        else
        {
            TermsConditionsActivity.this.setResult(Activity.RESULT_CANCELED, completedIntent);
        }
        // Finishing leads to onDestroy, where releaseOnDestroy decides whether the session holds
        // are released.
        TermsConditionsActivity.this.finish();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // Nothing to restore
    }

}
