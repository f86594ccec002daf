/*
 * Stands in for the private library com.anees4ever.googlemap (no Maven artifact): location fixes
 * from android.location.LocationManager in place of the fused provider. Plain stand-in: no
 * network, no Play Services. Fixes reach the callback on the main thread as a LocationResult.
 */
package com.anees4ever.googlemap;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationTracker {

    /** A last known fix younger than this answers quickRequest at once. */
    private static final long QUICK_MAX_AGE = 2 * 60 * 1000;
    /** quickRequest waits this long for a fresh fix before it falls back. */
    private static final long QUICK_TIMEOUT = 30 * 1000;

    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_NO_POWER = 105;

    private final LocationManager mLocationManager;
    private final Settings mSettings;
    private LocationListener mListener;

    public LocationTracker(Activity a, Settings s) {
        mLocationManager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        mSettings = s != null ? s : new Settings();
    }

    /**
     * One fix, soon: a recent last known fix at once; otherwise the first fix any enabled provider
     * reports. If none comes within the timeout, the last known fix (however old) is given, or null
     * when there is none.
     */
    public static void quickRequest(Activity a, final LocationCallback cb) {
        final LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        final Handler main = new Handler(Looper.getMainLooper());
        final Location last = lastKnown(lm);

        List<String> providers = new ArrayList<>();
        for (String p : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) providers.add(p);
        }

        if ((last != null && System.currentTimeMillis() - last.getTime() <= QUICK_MAX_AGE) || providers.isEmpty()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onLocationResult(last == null ? null : LocationResult.create(Collections.singletonList(last)));
                }
            });
            return;
        }

        final boolean[] done = {false};
        final LocationListener[] holder = new LocationListener[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                lm.removeUpdates(holder[0]);
                cb.onLocationResult(last == null ? null : LocationResult.create(Collections.singletonList(last)));
            }
        };
        holder[0] = new SimpleListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) return;
                done[0] = true;
                lm.removeUpdates(this);
                main.removeCallbacks(timeout);
                cb.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        for (String p : providers) {
            lm.requestLocationUpdates(p, 0, 0, holder[0], Looper.getMainLooper());
        }
        main.postDelayed(timeout, QUICK_TIMEOUT);
    }

    /**
     * Requests updates with this tracker's settings until stop() (or UPDATE_COUNT fixes). The
     * priority picks the providers: high accuracy uses GPS and network, balanced and low power use
     * network, no power uses the passive provider.
     */
    public void start(final LocationCallback cb) {
        stop();
        List<String> wanted = new ArrayList<>();
        if (mSettings.PRIORITY == PRIORITY_NO_POWER) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            if (mSettings.PRIORITY == PRIORITY_HIGH_ACCURACY) wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        final LocationListener listener = new SimpleListener() {
            private int count = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (mListener != this) return;
                count++;
                if (mSettings.UPDATE_COUNT > 0 && count >= mSettings.UPDATE_COUNT) stop();
                cb.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        mListener = listener;
        List<String> all = mLocationManager.getAllProviders();
        for (String p : wanted) {
            if (all.contains(p))
                mLocationManager.requestLocationUpdates(p, mSettings.UPDATE_INTERVAL, mSettings.UPDATE_DISTANCE, listener, Looper.getMainLooper());
        }
    }

    public void stop() {
        if (mListener != null) {
            mLocationManager.removeUpdates(mListener);
            mListener = null;
        }
    }

    /** The newest last known fix of all providers, or null. */
    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    /** The older platforms declare these as abstract, so each one is given. */
    private abstract static class SimpleListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
