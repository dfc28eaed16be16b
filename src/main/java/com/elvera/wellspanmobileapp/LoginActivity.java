/*
 * Signs a user in to the MyChart library by username and password, biometrics or a four-digit
 * passcode. Every login path passes LOGIN_REQUEST_CODE to WPAPIAuthentication and shows a spinner
 * that cannot be cancelled. The library reports back through onActivityResult, which hides the
 * spinner and shows a toast on failure. On success it registers the device with its Firebase
 * installation id and token, then opens RefillActivity when the starting intent carried the
 * "refill" flag, or else the homepage or springboard. onStart refreshes the biometric and passcode
 * buttons each time the screen appears and may start one of those logins at once.
 */
package com.elvera.wellspanmobileapp;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.elvera.wellspanmobileapp.Data.DeviceRegistration;
import com.elvera.wellspanmobileapp.Models.Device;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.prelogin.WPAPIPrelogin;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;

public class LoginActivity extends BaseActivity implements WPAPIAuthentication.IWPOnLoginListener,
        View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Request code for every login call; onActivityResult acts only on results with this code,
     * apart from hiding the keyboard.
     */
    private static final int LOGIN_REQUEST_CODE = 9876;
    /**
     * Request code used when asking for the location permission after login.
     */
    private static final int APPOINTMENT_ARRIVAL_REQUEST_CODE = 10808;
    private static final int PASSCODE_MAX_ATTEMPTS = 4;

    TextInputLayout mUsernameLayout;
    TextInputLayout mPasswordLayout;

    EditText mUsername;
    EditText mPassword;

    Button mLoginButton;
    Button mFingerprintButton;
    Button mPasscodeButton;

    TextView mForgot;
    TextView mSignUp;

    /**
     * Spinner dialog currently shown, or null; showSpinner and hideSpinner keep at most one open.
     */
    LoadingFragment mLoadingFrag;

    /**
     * True when the starting intent asked to go on to RefillActivity after a successful login;
     * getBoolean gives false when the key is absent.
     */
    private Boolean isRefill = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            isRefill = b.getBoolean("refill");
        }

        setTitle(getString(R.string.login_title));
        getSupportActionBar().show();
        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mUsername = findViewById(R.id.username);
        mPassword = findViewById(R.id.password);
        mUsernameLayout = findViewById(R.id.usernameLayout);
        mPasswordLayout = findViewById(R.id.passwordLayout);

        mPasscodeButton = findViewById(R.id.login_passcode);
        mFingerprintButton = findViewById(R.id.login_fingerprint);
        mForgot = findViewById(R.id.forgot);
        mSignUp = findViewById(R.id.sign_up);
        mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setTypeface(font);

        mLoginButton.setOnClickListener(this);
        mFingerprintButton.setOnClickListener(this);
        mPasscodeButton.setOnClickListener(this);

        // Fields are validated when they lose focus, so errors appear before the login button is
        // pressed.
        mUsername.setOnFocusChangeListener(this);
        mPassword.setOnFocusChangeListener(this);

        mForgot.setOnClickListener(this);
        mSignUp.setOnClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so coming back to this screen can bring up the biometric prompt or
        // the passcode dialog again.
        updateSecondaryLoginButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // navigateUpFromSameTask goes to the parent activity declared in the manifest and
                // finishes this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        switch (v.getId())
        {
            case R.id.username:
                if (!hasFocus)
                {
                    validateUsername();
                }
                break;
            case R.id.password:
                if (!hasFocus)
                {
                    validatePassword();
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.login_button:
                tryToLogin();
                break;

            case R.id.forgot:
                startActivity(new Intent(this, ForgotActivity.class));
                break;

            case R.id.sign_up:
                Intent intent = WPAPIPrelogin.makeSignUpIntent(LoginActivity.this);
                startActivity(intent);
                break;

            case R.id.login_fingerprint:
                // The spinner opens before the library's biometric prompt, and onActivityResult
                // hides it whatever the outcome.
                showSpinner(getString(R.string.logging_in));
                WPAPIAuthentication.loginWithBiometric(this, LOGIN_REQUEST_CODE);
                break;

            case R.id.login_passcode:
                showPasscodePopup();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                String TAG = "LoginActivity";
                Log.i(TAG, "OK");

                // Captured before the asynchronous callbacks, so registration uses the account
                // that just signed in. The application context is used because this activity may
                // finish before the callbacks run.
                final IWPPerson person = WPAPIPersonManager.getCurrentPerson();
                final Context context = getApplicationContext();

                // Registers the device once the installation id and a force-refreshed token
                // arrive; without either it is skipped. Navigation below does not wait for it.
                FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task)
                    {
                        if (!task.isSuccessful())
                        {
                            return;
                        }
                        final String unique_id = task.getResult();
                        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstallationTokenResult> task)
                            {
                                if (!task.isSuccessful())
                                {
                                    return;
                                }
                                String token = task.getResult().getToken();
                                // The platform and app codes come from integer resources, and the
                                // registration is started without waiting for its result.
                                Device device = new Device(person.getAccountId(),context.getResources().getInteger(R.integer.registration_platform), context.getResources().getInteger(R.integer.registration_app), token, unique_id, true);
                                new DeviceRegistration(context, device).execute();
                            }
                        });
                    }
                });

                // finish removes the login screen, so Back from RefillActivity does not return
                // here.
                if (isRefill)
                {
                    Intent refillIntent = new Intent(this, RefillActivity.class);
                    refillIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(refillIntent);
                    finish();
                }
                else
                {
                    // If the springboard is not allowed, no activity is started and the user stays
                    // on this screen with the spinner hidden.
                    if (WPAPISpringboard.accessResultForSpringboard() == WPAccessResult.ACCESS_ALLOWED)
                    {
                        // Enable appointment arrival; request the location permission if it is missing.
                        WPAccessResult appointmentAccess = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(this);

                        // DEVICE_VERSION_NOT_SUPPORTED is treated like ACCESS_ALLOWED, so the
                        // monitored appointment update is still requested; its callback does
                        // nothing with the result.
                        if (appointmentAccess == WPAccessResult.ACCESS_ALLOWED || appointmentAccess == WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED)
                        {
                            WPAPIAppointmentLocationManager.requestUpdateForMonitoredAppointment(this, new WPAPIAppointmentLocationManager.IWPMonitoredAppointmentUpdateCallback() {
                                @Override
                                public void didFinishUpdate(@Nullable IWPAppointment appointment)
                                {
                                }
                            });
                        }
                        else if (appointmentAccess == WPAccessResult.MISSING_APP_PERMISSION)
                        {
                            // Navigation below goes ahead without waiting for the user's answer to
                            // the permission request.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, APPOINTMENT_ARRIVAL_REQUEST_CODE);
                        }
                        else
                        {
                            Log.i("InfoTag", "Appointment arrival is unavailable.");
                        }

                        final Intent intent;

                        if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED)
                        {
                            intent = WPAPIHomepage.makeHomepageIntent(getApplicationContext());
                        }
                        else
                        {
                            intent = WPAPISpringboard.makeSpringboardIntent(getApplicationContext());
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                        finish();

                    }
                }
                // Runs even after finish(), since finish only schedules the end of the activity,
                // so the spinner is dismissed on every successful result.
                hideSpinner();
            }
            else // WPLoginResult failed
            {
                // The library decodes the failure reason from the result intent, and
                // getErrorMessage gives the text to show, which may be empty.
                WPAPIAuthentication.WPLoginResult result = WPAPIAuthentication.getLoginResult(data);
                Log.i("MyLoginActivity", result.name());

                String errorMessage = result.getErrorMessage(this);

                //For secondary login problems, updateSecondaryLoginButtons is called again
                //to refresh the biometric and passcode options.
                switch (result)
                {
                    case SECONDARY_LOGIN_PASSWORD_CHANGE:
                        Toast.makeText(this, R.string.secondary_password_change_message, Toast.LENGTH_LONG).show();
                        break;

                    case SECONDARY_LOGIN_INVALID_AUTH_TOKEN:
                    case SECONDARY_LOGIN_PASSCODE_NOT_SET:
                    case SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE:
                        updateSecondaryLoginButtons();
                        Toast.makeText(this, R.string.secondary_password_problem_message, Toast.LENGTH_LONG).show();
                        break;

                    case PATIENTS_LOAD_FAILED:
                        try
                        {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            throw new Exception("PATIENTS_LOAD_FAILED");
                        }
                        catch (Exception ex)
                        {
                        }
                        break;

                    default:
                        // An empty message is skipped, so no blank toast appears.
                        if (!errorMessage.isEmpty())
                        {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
                hideSpinner();
            }
        }

        // Runs for every result, whatever its request code, so the keyboard closes whenever a
        // launched activity returns.
        View viewToHide = this.getCurrentFocus();
        if (viewToHide != null)
        {
            InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanager.hideSoftInputFromWindow(viewToHide.getWindowToken(), 0);
        }
    }

    /**
     * This override and getFragmentActivity both return this activity, as a Context and as a
     * FragmentActivity.
     */
    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public FragmentActivity getFragmentActivity()
    {
        return this;
    }

    @Override
    public Fragment getFragment()
    {
        // currentFragment is not declared in this class, so its value comes from the superclass.
        return currentFragment;
    }


    //Shows the biometric and passcode buttons that are enabled and starts the matching login.
    private void updateSecondaryLoginButtons()
    {
        // Biometric login starts as soon as it is enabled, with no spinner, and its result arrives
        // through onActivityResult like the other logins.
        if (WPAPIAuthentication.isBiometricEnabled(LoginActivity.this))
        {
            mFingerprintButton.setVisibility(View.VISIBLE);
            WPAPIAuthentication.loginWithBiometric(this, LOGIN_REQUEST_CODE);
        }
        else
        {
            mFingerprintButton.setVisibility(View.GONE);
        }

        if (WPAPIAuthentication.isPasscodeEnabled(LoginActivity.this))
        {
            mPasscodeButton.setVisibility(View.VISIBLE);
            // The passcode dialog opens by itself only when biometrics are off, so the two prompts
            // never start together here.
            if (!WPAPIAuthentication.isBiometricEnabled(LoginActivity.this))
            {
                showPasscodePopup();
            }
        }
        else
        {
            mPasscodeButton.setVisibility(View.GONE);
        }
    }

    private void showPasscodePopup()
    {
        final EditText input = new EditText(this);
        input.setHint(R.string.enter_passcode);
        // The number class with the password variation brings up a numeric keypad and masks the
        // digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button gets a null listener here and its real one in onShow, because a
        // builder listener would close the dialog on every tap, even for an entry of the wrong
        // length.
        builder.setTitle(R.string.use_passcode)
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit", null);

        final AlertDialog dialog = builder.create();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard as the dialog appears; the second toggle after a valid
        // submit closes it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {

                // getButton returns the button only once the dialog is shown, which is why the
                // listener is attached here.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Only exactly four characters are accepted: "1234" logs in and dismisses
                        // the dialog, while "123" or "12345" shows a toast and clears the field.
                        if (input.getText().toString().length() == 4)
                        {
                            showSpinner(getString(R.string.logging_in));
                            // tryLoginWithPasscode opens the spinner again, and showSpinner first
                            // dismisses the one opened just above, so only one stays visible.
                            tryLoginWithPasscode(input.getText().toString());
                            dialog.dismiss();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        else
                        {
                            //Keep the dialog open if the passcode isn't 4 digits.
                            Toast.makeText(LoginActivity.this, getString(R.string.enter_passcode), Toast.LENGTH_SHORT).show();
                            input.setText("");
                        }

                    }
                });
            }
        });

        dialog.show();
    }

    private void tryToLogin()
    {
        // Both validators always run, with no short-circuit, so one tap marks every empty field
        // with its own error.
        Boolean isValid = true;
        if (!validateUsername())
        {
            isValid = false;
        }
        if (!validatePassword())
        {
            isValid = false;
        }
        if (isValid)
        {
            // The username is trimmed but the password is sent as typed. Validation trims only to
            // reject blank input, so "  " fails while " a " is sent with its spaces.
            WPAPIAuthentication.login(this, mUsername.getText().toString().trim(), mPassword.getText().toString(), LOGIN_REQUEST_CODE);
            showSpinner(getString(R.string.logging_in));
        }
    }

    /**
     * Returns whether the username has non-blank text and shows or clears the layout error to
     * match; setErrorEnabled(false) also removes the space the error took.
     */
    private boolean validateUsername()
    {
        if (mUsername.getText().toString().trim().isEmpty())
        {
            mUsernameLayout.setError(getString(R.string.validation_username_required));
            return false;
        }
        else
        {
            mUsernameLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Same rule as validateUsername, applied to the password field.
     */
    private boolean validatePassword()
    {
        if (mPassword.getText().toString().trim().isEmpty())
        {
            mPasswordLayout.setError(getString(R.string.validation_password_required));
            return false;
        }
        else
        {
            mPasswordLayout.setErrorEnabled(false);
            return true;
        }
    }

    private void tryLoginWithPasscode(String passcode)
    {
        showSpinner(getString(R.string.logging_in));
        // The outcome comes back through onActivityResult under LOGIN_REQUEST_CODE.
        WPAPIAuthentication.loginWithPasscode(this, passcode, LOGIN_REQUEST_CODE);
    }

    private void showSpinner(String title)
    {
        // Dismissing first stops repeated calls from stacking dialogs.
        hideSpinner();
        mLoadingFrag = LoadingFragment.getInstance(title);
        // Not cancelable, so Back or an outside tap cannot close it and only hideSpinner does.
        mLoadingFrag.setCancelable(false);
        // Uses the framework fragment manager because LoadingFragment is an android.app
        // DialogFragment.
        mLoadingFrag.show(getFragmentManager(), "Loading");
    }

    private void hideSpinner()
    {
        // The null check and reset make repeated calls harmless, such as the hide inside
        // showSpinner when no spinner is open.
        if (mLoadingFrag != null)
        {
            mLoadingFrag.dismiss();
            mLoadingFrag = null;
        }
    }
}
