/*
 * Stands in for com.firebase.jobdispatcher.GooglePlayDriver (firebase-jobdispatcher, not served;
 * the real driver hands jobs to Play Services). Plain stand-in: no network, no Play Services.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver implements Driver {
    public GooglePlayDriver(Context c) {
    }
}
