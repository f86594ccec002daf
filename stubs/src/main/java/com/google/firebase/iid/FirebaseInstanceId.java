/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid 17, not served). Plain
 * stand-in: no network, no Play Services. This installation counts as registered: its token is
 * made once, at the first call, and kept in the app's preferences, as Firebase keeps the token it
 * was given. Nothing is delivered to it: the pushes sent to it stay on the server.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This installation's token; null while the app has not started. */
    public String getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) return null;
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
