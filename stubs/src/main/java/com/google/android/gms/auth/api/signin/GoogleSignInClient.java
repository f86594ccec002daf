/*
 * Stands in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth,
 * which needs Play Services at run time). Plain stand-in: no network, no Play Services. Its
 * sign-in Intent is the platform's account chooser (AccountManager), limited to Google accounts;
 * GoogleSignIn.getSignedInAccountFromIntent reads the chosen account back from its result.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    /** Nothing is remembered here, so signing out completes at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
