/*
 * Runs a chain of asynchronous geocoder lookups inside a started service: each lookup's callback
 * saves its row and then calls processNext again, so a run has one lookup in flight at a time.
 * mRunning keeps a repeated start from beginning a second chain while one is going. finishRun
 * clears the flag and stops the service on every way the chain ends: no pending row, no address
 * found, or an exception. setAddress maps an android.location.Address onto the row before
 * saveAsPerPriority stores it.
 */
package main.java.com.selvavia._new_ui.location_tracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.IBinder;

import com.anees4ever.googlemap.LocationAddress;

import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

/**
 * Geocodes the pending history rows one at a time, oldest first, and files each through
 * Table_History.saveAsPerPriority. A lookup that finds nothing stops the run and leaves the rest
 * pending for the next start.
 */
public class LocationAddressService extends Service {
    /**
     * Address level (1 premises ... 7 state) up to which two fixes must match to be merged. Set
     * from the setting LOCATION_HISTORY_LEVEL by the preference screens.
     */
    public static int ADDRESS_PRIORITY = 3;

    /**
     * True from the first start until finishRun; checked in onStartCommand.
     */
    private boolean mRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Fills the shared application context only when nothing has set it yet.
        ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;
        if (!mRunning) {
            mRunning = true;
            processNext();
        }
        // Not restarted if killed; unfinished rows stay pending for the next start.
        return START_NOT_STICKY;
    }

    private void processNext() {
        try {
            final DatabaseHandler_LocationHistory db = new DatabaseHandler_LocationHistory(this);
            // Null when no row is waiting, which ends the run normally.
            final Table_History pending = Table_History.getFirstPending(db);
            if (pending == null) {
                finishRun();
                return;
            }

            LocationAddress.getAddressFromLocation(this, pending.getFieldLocationLat(), pending.getFieldLocationLon(), new LocationAddress.OnAddressListener() {
                @Override
                public void onAddressFound(List<Address> addresses) {
                    try {
                        // Only the first result is used; an empty list throws here and the catch
                        // ends the run.
                        setAddress(pending, addresses.get(0));
                        pending.saveAsPerPriority(db, ADDRESS_PRIORITY);
                        // The next lookup starts from inside this callback, so rows are handled
                        // strictly one after another.
                        processNext();
                    } catch (Exception e) {
                        Log.e("LocationAddressService", e.toString());
                        finishRun();
                    }
                }

                @Override
                public void onAddressNotFound(int errorCode, String message) {
                    finishRun();
                }
            });
        } catch (Exception e) {
            Log.e("LocationAddressService.processNext", e.toString());
            finishRun();
        }
    }

    private void finishRun() {
        mRunning = false;
        stopSelf();
    }

    /**
     * Copies the lookup result into the row, as Activity_MyPlaceEdit does for a place: address
     * lines 1 to 4 into their own columns and any further lines into ADDRESS5P.
     */
    static void setAddress(Table_History history, Address address) {
        history.setFieldFeatureName(address.getFeatureName());
        history.setFieldAdminArea(address.getAdminArea());
        history.setFieldSubAdminArea(address.getSubAdminArea());
        history.setFieldLocality(address.getLocality());
        history.setFieldSubLocality1(address.getSubLocality());
        // Cleared first, so values from an earlier lookup never stay when the extras lack these
        // keys.
        history.setFieldSubLocality2("");
        history.setFieldSubLocality3("");
        Bundle extras = address.getExtras();
        if (extras != null) {
            if (extras.containsKey("SubLocality2")) history.setFieldSubLocality2(extras.getString("SubLocality2"));
            if (extras.containsKey("SubLocality3")) history.setFieldSubLocality3(extras.getString("SubLocality3"));
        }
        history.setFieldThoroughfare(address.getThoroughfare());
        history.setFieldSubThoroughfare(address.getSubThoroughfare());
        history.setFieldPremises(address.getPremises());
        history.setFieldPostalCode(address.getPostalCode());
        history.setFieldCountryCode(address.getCountryCode());
        history.setFieldCountryName(address.getCountryName());

        String moreLines = "";
        for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
            switch (j) {
                case 0: history.setFieldAddress1(address.getAddressLine(j)); break;
                case 1: history.setFieldAddress2(address.getAddressLine(j)); break;
                case 2: history.setFieldAddress3(address.getAddressLine(j)); break;
                case 3: history.setFieldAddress4(address.getAddressLine(j)); break;
                default: moreLines += (moreLines.isEmpty() ? "" : "\n") + address.getAddressLine(j);
            }
        }
        history.setFieldAddress5P(moreLines);
    }

    /**
     * A failure to start is only logged, never thrown to the caller.
     */
    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, LocationAddressService.class));
        } catch (Exception e) {
            Log.e("LocationAddressService.startService", e.toString());
        }
    }
}
