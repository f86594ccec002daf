/*
 * Stands in for com.google.api.client.extensions.android.http.AndroidHttp
 * (google-api-client-android). Plain stand-in: no network, no Play Services.
 */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {
    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport() {
        };
    }
}
