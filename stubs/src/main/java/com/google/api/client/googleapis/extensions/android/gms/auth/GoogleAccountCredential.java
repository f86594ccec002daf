/*
 * Stands in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
 * (google-api-client-android, which needs Play Services auth and a network host for its tokens).
 * Plain stand-in: no network, no Play Services; it only holds the scopes and the account.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential {
    private final List<String> mScopes;
    private Account mAccount;

    private GoogleAccountCredential(Collection<String> scopes) {
        mScopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context c, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public GoogleAccountCredential setSelectedAccount(Account a) {
        mAccount = a;
        return this;
    }
}
