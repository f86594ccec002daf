/*
 * Stands in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid 17, not served).
 * Plain stand-in: no network, no Play Services. An empty Service: nothing calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
