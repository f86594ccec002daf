/*
 * Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth):
 * holds the signed-in account's email. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
