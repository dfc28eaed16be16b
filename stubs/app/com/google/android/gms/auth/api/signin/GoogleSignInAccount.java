// Stand-in for Google Sign-In's account (see GoogleSignIn in this folder): just the e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String email;

    GoogleSignInAccount(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }
}
