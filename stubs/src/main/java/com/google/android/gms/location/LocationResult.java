/*
 * Stands in for com.google.android.gms.location.LocationResult (play-services-location): a holder
 * of fixes, oldest first. Plain stand-in: no network, no Play Services.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> l) {
        return new LocationResult(l == null ? Collections.<Location>emptyList() : Collections.unmodifiableList(new ArrayList<>(l)));
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    /** The newest fix (the last one), or null when there is none. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
