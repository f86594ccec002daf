/*
 * Stands in for com.google.android.gms.location.LocationCallback (play-services-location): the
 * callback LocationTracker feeds. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
