/*
 * Stands in for com.google.android.gms.common.api.Scope (play-services-basement): holds an OAuth
 * scope URI. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String uri) {
        mScopeUri = uri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
