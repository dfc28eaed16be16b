// Stand-in for Firebase Installations' token result (see FirebaseInstallations.java beside it).
package com.google.firebase.installations;

/**
 * Just the token; Firebase's result also gives the token's expiry and creation timestamps.
 */
public final class InstallationTokenResult
{
    private final String token;

    InstallationTokenResult(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
