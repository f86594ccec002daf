/*
 * Stands in for com.google.firebase.messaging.RemoteMessage (firebase-messaging 17, not served):
 * a holder of a message's sender, data and notification, built from the message Bundle as FCM
 * delivers it ("from", "gcm.notification.title"/"gcm.notification.body", the rest is data).
 * Plain stand-in: no network, no Play Services.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm."))
                data.put(key, (String) value);
        }
        mData = Collections.unmodifiableMap(data);
        String title = first(bundle, "gcm.notification.title", "gcm.n.title");
        String body = first(bundle, "gcm.notification.body", "gcm.n.body");
        mNotification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    private static String first(Bundle b, String key, String altKey) {
        return b.containsKey(key) ? b.getString(key) : b.getString(altKey);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** Null when the message carries no notification payload. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
