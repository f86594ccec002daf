/*
 * Stands in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging 17, not
 * served). Plain stand-in: no network, no Play Services; subscribing does nothing.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
