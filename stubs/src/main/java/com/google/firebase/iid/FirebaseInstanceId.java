/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid 17, not served). Plain
 * stand-in: no network, no Play Services. No instance id is ever registered, so there is no token
 * (null), as before Firebase has delivered one.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
