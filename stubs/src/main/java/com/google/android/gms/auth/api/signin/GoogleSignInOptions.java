/*
 * Stands in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth,
 * which needs Play Services at run time): holds what a sign-in asks for. Plain stand-in: no
 * network, no Play Services.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * This default holds no scopes and no email request, while the real DEFAULT_SIGN_IN asks for
     * the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, Collections.<Scope>emptyList());

    final boolean mRequestEmail;
    final List<Scope> mScopes;

    private GoogleSignInOptions(boolean requestEmail, List<Scope> scopes) {
        mRequestEmail = requestEmail;
        mScopes = scopes;
    }

    public static final class Builder {
        private boolean mRequestEmail;
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder(GoogleSignInOptions base) {
            if (base != null) {
                mRequestEmail = base.mRequestEmail;
                mScopes.addAll(base.mScopes);
            }
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope s, Scope... more) {
            mScopes.add(s);
            mScopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail, Collections.unmodifiableList(new ArrayList<>(mScopes)));
        }
    }
}
