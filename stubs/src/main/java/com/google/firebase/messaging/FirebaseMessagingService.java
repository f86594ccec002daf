/*
 * Stands in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging 17, not
 * served). Plain stand-in: no network, no Play Services. An empty Service: no message arrives, so
 * nothing calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
