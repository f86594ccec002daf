/*
 * Stands in for com.google.android.gms.maps.model.LatLng (play-services-maps, not served): a
 * position holder. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    public LatLng(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }
}
