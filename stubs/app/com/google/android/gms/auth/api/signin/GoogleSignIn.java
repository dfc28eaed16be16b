// Stand-in for Google Sign-In (Google's account service, not served here): the calls the fitness
// linking makes. Asking for permissions always grants them to one local stand-in account and
// answers the asking fragment as the real consent screen would, with RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.fitness.FitnessOptions;

public final class GoogleSignIn
{
    static final String STAND_IN_ACCOUNT = "fit.user@example.org";

    private static GoogleSignInAccount signedIn;

    private GoogleSignIn()
    {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options)
    {
        return signedIn != null ? signedIn : new GoogleSignInAccount(null);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options)
    {
        // Ignores the options: any account with an e-mail passes, where Google Sign-In checks the
        // account's granted scopes against them.
        return account != null && account.getEmail() != null;
    }

    public static void requestPermissions(final Fragment fragment, final int requestCode, GoogleSignInAccount account,
                                          FitnessOptions options)
    {
        signedIn = new GoogleSignInAccount(STAND_IN_ACCOUNT);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
    }

    /** Forgets the granted account (the real service's sign-out). */
    public static void signOut()
    {
        signedIn = null;
    }
}
