/*
 * Wraps the androidx BiometricPrompt for login. canUseBiometrics reports whether strong biometrics
 * are usable. On Android 10, when the status is unknown, it accepts weak biometrics instead. The
 * two authenticate methods show the same prompt from either a fragment or an activity. Both build
 * the prompt from string resources, run results on the main thread's executor, and translate
 * BiometricPrompt outcomes into the smaller BiometricCallback interface.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.R;

import java.util.concurrent.Executor;

public class BiometricAuth {
    /**
     * Callers must implement onSuccess and onError. onRetry and onFailure do nothing unless
     * overridden.
     */
    interface BiometricCallback {
        void onSuccess();
        default void onRetry() { }
        default void onFailure() { }
        void onError();
    }

    /**
     * Device credentials are not accepted, so the cancel button is the only way to dismiss the
     * prompt. No extra confirmation tap is asked for after a passive match such as a face.
     */
    private static BiometricPrompt.PromptInfo buildPromptInfo(Context c) {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(c.getString(R.string.wp_biometric_popup_title, c.getString(R.string.app_name)))
                .setSubtitle(c.getString(R.string.wp_biometric_popup_subtitle))
                .setNegativeButtonText(c.getString(R.string.wp_generic_cancel))
                .setDeviceCredentialAllowed(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(false)
                .build();
    }

    private static Executor getExecutor(Context c) {
        return ContextCompat.getMainExecutor(c);
    }

    /**
     * Returns true only for BIOMETRIC_SUCCESS. Every other status, such as no hardware or nothing
     * enrolled, yields false.
     */
    public static boolean canUseBiometrics(Context context) {
        BiometricManager mgr = BiometricManager.from(context);
        int supportResult = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (supportResult == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }
        else if (supportResult == BiometricManager.BIOMETRIC_STATUS_UNKNOWN && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // On Android 10 an unknown status falls back to checking for weak biometrics
            int result = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            return result == BiometricManager.BIOMETRIC_SUCCESS;
        }
        return false;
    }

    public static void authenticateFragment(Fragment f, BiometricCallback callback) {
        Context context = f.getContext();
        // A fragment with no context gets no prompt, and the callback is never invoked.
        if (context == null) {
            return;
        }
        BiometricPrompt.PromptInfo promptInfo = buildPromptInfo(context);
        Executor executor = getExecutor(context);
        BiometricPrompt.AuthenticationCallback authCallback = createCallback(callback);

        // Binding the prompt to the fragment ties it to that fragment's lifecycle rather than the
        // hosting activity's.
        BiometricPrompt prompt = new BiometricPrompt(f, executor, authCallback);
        prompt.authenticate(promptInfo);
    }

    public static void authenticateActivity(FragmentActivity f, BiometricCallback callback) {
        BiometricPrompt.PromptInfo promptInfo = buildPromptInfo(f);
        Executor executor = getExecutor(f);
        BiometricPrompt.AuthenticationCallback authCallback = createCallback(callback);

        BiometricPrompt prompt = new BiometricPrompt(f, executor, authCallback);
        prompt.authenticate(promptInfo);
    }

    private static BiometricPrompt.AuthenticationCallback createCallback(final BiometricCallback callback) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Lockouts map to onError. A dismissal by the user or by the cancel button maps to
                // onRetry. Every other error code maps to onFailure.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_LOCKOUT:
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        callback.onError();
                        break;

                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        callback.onRetry();
                        break;

                    default:
                        callback.onFailure();
                        break;
                }
            }

            // A single unrecognised attempt is not forwarded. The prompt stays open so the user
            // can try again.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // onSuccess is reached only here.
                callback.onSuccess();
            }
        };
    }
}
