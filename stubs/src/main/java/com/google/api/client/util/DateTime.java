/*
 * Stands in for com.google.api.client.util.DateTime (google-http-client): a time in epoch
 * milliseconds. Plain stand-in: no network, no Play Services.
 */
package com.google.api.client.util;

public final class DateTime {
    private final long mValue;

    public DateTime(long v) {
        mValue = v;
    }

    public long getValue() {
        return mValue;
    }
}
