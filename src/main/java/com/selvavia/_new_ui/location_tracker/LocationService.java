package main.java.com.selvavia._new_ui.location_tracker;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationResult;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Location history. While the LOCATION_HISTORY setting is on, Alarm_Service starts this service
 * every LOCATION_HISTORY_UPDATE_INTERVAL minutes (default 30). It waits up to FIX_TIMEOUT for a fix
 * from the enabled providers, stores the best one through Table_History.saveFoundPosition and then
 * lets LocationAddressService and LocationAltitudeService fill in the address and altitude.
 */
public class LocationService extends Service implements LocationListener {
    /**
     * Two fixes closer than this, in metres, count as the same place. Set from the setting
     * LOCATION_HISTORY_MIN_DISTANCE by the preference screens.
     */
    public static int ADDRESS_MIN_DISTANCE = 500;
    /**
     * A history row counts as a visit to its nearest my place only within this many metres.
     */
    public static int ADDRESS_MAX_DISTANCE = 1000;

    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final long FIX_TIMEOUT = 60 * 1000;
    /**
     * A fix at least this accurate, in metres, ends the wait at once.
     */
    private static final float GOOD_ACCURACY = 50;

    private LocationManager mLocationManager;
    private Location mBestLocation = null;
    private boolean mRunning = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeout = this::finishFix;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A second start while waiting for a fix only extends nothing; the running wait goes on.
        if (mRunning) return START_NOT_STICKY;
        try {
            // The time is taken when the request starts, so a failed fix still moves the next
            // request on by one interval.
            new Settings(this, ActivityEx.createDb(this)).setSetting(Settings.LOCATION_HISTORY_LAST, DateUtils.getDateTimeStr());

            if (!hasLocationPermission(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }

            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean requested = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                        requested = true;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.e("LocationService", e.toString());
                }
            }

            if (!requested) {
                stopSelf();
                return START_NOT_STICKY;
            }
            mRunning = true;
            mHandler.postDelayed(mTimeout, FIX_TIMEOUT);
        } catch (Exception e) {
            Log.e("LocationService.onStartCommand", e.toString());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        if (isBetterLocation(location, mBestLocation)) {
            mBestLocation = location;
        }
        if (mBestLocation.hasAccuracy() && mBestLocation.getAccuracy() <= GOOD_ACCURACY) {
            finishFix();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Stops listening and stores the best fix heard so far, if any.
     */
    private void finishFix() {
        mHandler.removeCallbacks(mTimeout);
        try {
            if (mLocationManager != null) mLocationManager.removeUpdates(this);
        } catch (Exception e) {
            Log.e("LocationService.finishFix", e.toString());
        }
        if (mRunning && mBestLocation != null) {
            saveLocation(this, mBestLocation);
        }
        mRunning = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTimeout);
        try {
            if (mLocationManager != null) mLocationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Adds the fix to the history, then asks for its address and, when the fix has none, its
     * altitude.
     */
    private static void saveLocation(Context context, Location location) {
        try {
            double alt = location.hasAltitude() ? location.getAltitude() : 0;
            Table_History.saveFoundPosition(new DatabaseHandler_LocationHistory(context),
                    location.getLatitude(), location.getLongitude(), alt);
            LocationAddressService.startService(context);
            if (alt == 0) {
                LocationAltitudeService.startService(context);
            }
        } catch (Exception e) {
            Log.e("LocationService.saveLocation", e.toString());
        }
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //region static API
    /**
     * Straight-line distance in metres.
     */
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * True when the new fix lies within ADDRESS_MIN_DISTANCE of the last one, so the last history
     * row is extended instead of a new one being added.
     */
    public static boolean ignoreDistance(double lat, double lon, double lastLat, double lastLon) {
        return distanceBetween(lat, lon, lastLat, lastLon) < ADDRESS_MIN_DISTANCE;
    }

    public static Location getBestLocation(LocationResult locationResult) {
        return getBestLocation(locationResult, true);
    }

    /**
     * With preferLast the result's last location is taken when there is one. Otherwise, and when
     * it is missing, the best of all locations by isBetterLocation is returned. Null when the
     * result holds none.
     */
    public static Location getBestLocation(LocationResult locationResult, boolean preferLast) {
        if (locationResult == null) return null;
        if (preferLast && locationResult.getLastLocation() != null) {
            return locationResult.getLastLocation();
        }
        Location best = null;
        if (locationResult.getLocations() != null) {
            for (Location location : locationResult.getLocations()) {
                if (isBetterLocation(location, best)) {
                    best = location;
                }
            }
        }
        return best != null ? best : locationResult.getLastLocation();
    }

    /**
     * Decides whether location is a better fix than currentBestLocation (which may be null): a
     * much newer fix wins, a much older one loses, otherwise accuracy decides, with a newer fix
     * from the same provider accepted unless it is a lot less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) return false;
        if (currentBestLocation == null) return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) return true;
        if (isSignificantlyOlder) return false;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) return true;
        if (isNewer && !isLessAccurate) return true;
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Due when history is on and the next time has come.
     */
    public static boolean timeToTakeLocation(Context context) {
        Date nextTime = getNextTime(context);
        return nextTime != null && !DateUtils.getDateTime().before(nextTime);
    }

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, LocationService.class));
        } catch (Exception e) {
            Log.e("LocationService.startService", e.toString());
        }
    }

    /**
     * Null while history is off. Otherwise one interval after the last request, or now when there
     * was none. Seconds are cleared, as the alarm is set to the minute.
     */
    public static Date getNextTime(Context context) {
        try {
            Settings settings = new Settings(context, ActivityEx.createDb(context));
            if (!settings.getSettingBoolean(Settings.LOCATION_HISTORY, false)) return null;

            int interval = settings.getSettingInt(Settings.LOCATION_HISTORY_UPDATE_INTERVAL, 30);
            String last = settings.getSetting(Settings.LOCATION_HISTORY_LAST, "");
            Date lastTime = (last == null || last.isEmpty()) ? null : DateUtils.getDateTime(last);
            if (lastTime == null) return DateUtils.clearSec(DateUtils.getDateTime());
            return DateUtils.clearSec(DateUtils.addDateTime(lastTime, interval, "M"));
        } catch (Exception e) {
            Log.e("LocationService.getNextTime", e.toString());
        }
        return null;
    }
    //endregion
}
