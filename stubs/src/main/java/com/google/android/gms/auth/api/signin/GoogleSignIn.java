/*
 * Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, which
 * needs Play Services at run time). Plain stand-in: no network, no Play Services. The account is
 * the one picked in the platform's account chooser (see GoogleSignInClient); no token is obtained.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context c, GoogleSignInOptions o) {
        return new GoogleSignInClient();
    }

    /** Succeeds with the account named in the chooser's result; fails when there is none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(name)) {
            return Tasks.forException(new Exception("Sign-in failed: no account was chosen"));
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
