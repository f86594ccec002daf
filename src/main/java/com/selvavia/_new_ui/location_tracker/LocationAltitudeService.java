package main.java.com.selvavia._new_ui.location_tracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.anees4ever.googlemap.LocationAddress;

import java.util.List;
import java.util.Locale;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

/**
 * Fills LOCATION_ALT for the history rows whose ALTITUDE_UPDATED is still "F", newest first, from
 * the elevation service. An answer of 0 means unknown: the row stays "F" and the run stops.
 */
public class LocationAltitudeService extends Service {
    /**
     * Elevation lookup; an example host, like the other server addresses in the app.
     */
    public static final String ELEVATION_URL = Http.address("https://elevation-service.example/api/elevation?locations=");

    private boolean mRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The URL for one point, e.g. 12.5, 77.25 gives "...?locations=12.500000,77.250000".
     */
    public static String getElevationURL(double lat, double lon) {
        return ELEVATION_URL + String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;
        if (!mRunning) {
            mRunning = true;
            try {
                DatabaseHandler_LocationHistory db = new DatabaseHandler_LocationHistory(this);
                processNext(db, Table_History.getAll(db, " AND " + Table_History.FIELD_ALTITUDE_UPDATED + "='F' "), 0);
            } catch (Exception e) {
                Log.e("LocationAltitudeService", e.toString());
                finishRun();
            }
        }
        return START_NOT_STICKY;
    }

    private void processNext(final DatabaseHandler_LocationHistory db, final List<Table_History> rows, final int index) {
        if (rows == null || index >= rows.size()) {
            finishRun();
            return;
        }
        final Table_History row = rows.get(index);
        LocationAddress.findAltitude(getElevationURL(row.getFieldLocationLat(), row.getFieldLocationLon()), altitude -> {
            try {
                if (altitude == 0) {
                    finishRun();
                    return;
                }
                // Reopened so that changes made to the row since the list was read are kept.
                Table_History history = new Table_History();
                history.open(db, row.getID());
                if (history.getID() > 0) {
                    history.setFieldLocationAlt(altitude);
                    history.setFieldAltitudeUpdated("T");
                    history.save(db);
                }
                processNext(db, rows, index + 1);
            } catch (Exception e) {
                Log.e("LocationAltitudeService", e.toString());
                finishRun();
            }
        });
    }

    private void finishRun() {
        mRunning = false;
        stopSelf();
    }

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, LocationAltitudeService.class));
        } catch (Exception e) {
            Log.e("LocationAltitudeService.startService", e.toString());
        }
    }
}
