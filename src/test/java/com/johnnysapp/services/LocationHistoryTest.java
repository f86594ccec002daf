/*
 * Exercises location history end to end under Robolectric: an alarm pass starts LocationService
 * when a fix is due, the service stores a simulated GPS fix through Table_History, and
 * LocationAddressService then fills in the address of pending rows. When a fix is due depends on
 * three settings: the history switch, the update interval and the time of the last fix. Nearby
 * fixes extend an existing row rather than adding one. Each test opens its own
 * DatabaseHandler_LocationHistory on a freshly prepared app and closes it afterwards.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.johnnysapp.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.location_tracker.LocationAddressService;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.location_tracker.Table_History;

/** Location history: fixes taken on schedule, stored, merged and given an address. */
@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private Application app;
    /**
     * Database handed back by Screens.freshApp; Settings reads and writes through it, while the
     * location rows go through db.
     */
    private SQLiteDatabase appDb;
    private DatabaseHandler_LocationHistory db;

    @Before
    public void setUp() {
        // freshApp runs before app() and before the handler is built, so the handler opens on the
        // state this test prepared.
        appDb = Screens.freshApp();
        app = Screens.app();
        db = new DatabaseHandler_LocationHistory(app);
    }

    @After
    public void tearDown() {
        // Closed after every test so the next setUp opens a new handler rather than sharing one.
        db.close();
    }

    /**
     * A new Settings on each call; the tests rely on LocationService seeing these values through
     * the Application alone.
     */
    private Settings settings() {
        return new Settings(app, appDb);
    }

    @Test
    public void aScheduledFixIsStoredInTheHistory() {
        settings().setSettingBoolean(Settings.LOCATION_HISTORY, true);
        // The alarm pass is expected to start the service only once the permission is granted and
        // location and the GPS provider are on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The alarm pass starts the service when a fix is due.
        Alarm_Service.executeLocation(app);
        // getNextStartedService removes the oldest queued start, so the second call below must
        // find the address lookup queued after this one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The service runs with the intent the alarm pass sent; startCommand passes flags 0 and
        // start id 1.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setAltitude(920);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation only queues delivery; idling the main looper runs the listener, so the
        // row exists before it is read.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        Table_History last = Table_History.getLast(db);
        assertNotNull(last);
        assertEquals(12.9716, last.getFieldLocationLat(), 1e-6);
        assertEquals(77.5946, last.getFieldLocationLon(), 1e-6);
        assertEquals(920, last.getFieldLocationAlt(), 1e-6);
        // A freshly stored fix carries "F" in its processed field, and the address service started
        // next works from such rows.
        assertEquals("F", last.getFieldProcessed());
        // The address lookup follows, and the next fix waits one interval.
        assertEquals(LocationAddressService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Checked straight after the fix: no new fix is due, so the next one waits a full interval
        // from this fix.
        assertFalse(LocationService.timeToTakeLocation(app));
    }

    @Test
    public void nextFixIsDueOneIntervalAfterTheLastAndNeverWhileHistoryIsOff() {
        // On a fresh app history is off, so there is no next time and nothing is due.
        assertNull(LocationService.getNextTime(app));
        assertFalse(LocationService.timeToTakeLocation(app));

        Settings settings = settings();
        settings.setSettingBoolean(Settings.LOCATION_HISTORY, true);
        settings.setSetting(Settings.LOCATION_HISTORY_UPDATE_INTERVAL, "30");
        // With history on but no last time recorded, a fix is due at once.
        assertTrue("no fix taken yet", LocationService.timeToTakeLocation(app));

        // Last fix 10 minutes ago with a 30 minute interval puts the next one about 20 minutes
        // ahead; the 18 to 20 window absorbs rounding and time passing during the test.
        settings.setSetting(Settings.LOCATION_HISTORY_LAST, DateUtils.getDateTimeStr(DateUtils.getDateTime(-10)));
        assertFalse(LocationService.timeToTakeLocation(app));
        long minutesAhead = DateUtils.diffInMinutes(LocationService.getNextTime(app), DateUtils.getDateTime());
        assertTrue("next in about 20 min: " + minutesAhead, minutesAhead >= 18 && minutesAhead <= 20);

        // 31 minutes since the last fix exceeds the 30 minute interval, so a fix is due again.
        settings.setSetting(Settings.LOCATION_HISTORY_LAST, DateUtils.getDateTimeStr(DateUtils.getDateTime(-31)));
        assertTrue(LocationService.timeToTakeLocation(app));
    }

    @Test
    public void aNearbyFixExtendsTheLastRowAndAFarOneStartsANewRow() {
        // 0.001 degrees of latitude is roughly 111 m, which must fall under the address distance
        // for the merge below.
        assertTrue(LocationService.distanceBetween(12.9700, 77.5900, 12.9710, 77.5900) < LocationService.ADDRESS_MIN_DISTANCE);

        Table_History.saveFoundPosition(db, 12.9700, 77.5900, 0);
        Table_History.saveFoundPosition(db, 12.9710, 77.5900, 0);
        ArrayList<Table_History> rows = new ArrayList<>(Table_History.getAll(db, ""));
        assertEquals(1, rows.size());
        assertEquals(12.9700, rows.get(0).getFieldLocationLat(), 1e-6);
        // The row keeps its first position and records the second fix as its last sighting.
        assertEquals(12.9710, rows.get(0).getFieldLastSeenLat(), 1e-6);

        // 0.029 degrees north of the last sighting, about 3 km, is far enough away to start a
        // second row.
        Table_History.saveFoundPosition(db, 13.0000, 77.5900, 0);
        assertEquals(2, Table_History.getAll(db, "").size());
    }

    @Test
    public void aFixMergedIntoTheRowBeforeCarriesItsLastSighting() {
        Table_History.saveFoundPosition(db, 12.9700, 77.5900, 0);
        Table_History first = Table_History.getFirstPending(db);
        // Backdating and a country name give the first row an address before the next one arrives;
        // the 8 is passed on unchanged.
        first.setFieldUpdatedOn(DateUtils.getDateTimeStr(-120));
        first.setFieldCountryName("India");
        first.saveAsPerPriority(db, 8);
        // A new row, then extended by a nearby fix before its address is found.
        Table_History.saveFoundPosition(db, 12.9800, 77.5900, 0, true);
        Table_History.saveFoundPosition(db, 12.9810, 77.5900, 0);
        Table_History pending = Table_History.getFirstPending(db);
        pending.setFieldCountryName("India");
        // Saving the pending row with the same country folds it into the row before it.
        pending.saveAsPerPriority(db, 8);

        List<Table_History> rows = Table_History.getAll(db, "");
        assertEquals(1, rows.size());
        assertEquals(12.9700, rows.get(0).getFieldLocationLat(), 1e-6);
        // The merged row keeps the older start point but takes the last sighting of the fix merged
        // away, 12.9810.
        assertEquals(12.9810, rows.get(0).getFieldLastSeenLat(), 1e-6);
    }

    /** The geocoder answers with the addresses the test gives it. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Static and shared by every shadowed Geocoder, so reassigning it between service runs
         * changes what the next lookup returns.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = TestGeocoder.class)
    public void thePendingFixGetsItsAddressOrStaysPendingWhenNoneIsFound() {
        Table_History.saveFoundPosition(db, 12.9716, 77.5946, 0);

        // An empty answer: the service must stop itself and leave the row pending for a later run.
        TestGeocoder.addresses = Collections.emptyList();
        LocationAddressService service = Robolectric.buildService(LocationAddressService.class).create().startCommand(0, 1).get();
        // waitFor polls until the condition holds or it gives up, since the service finishes its
        // lookup asynchronously.
        assertTrue("the run ends", Screens.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertNotNull("still pending", Table_History.getFirstPending(db));

        Address address = new Address(Locale.US);
        address.setThoroughfare("MG Road");
        address.setLocality("Bengaluru");
        address.setCountryName("India");
        address.setAddressLine(0, "MG Road, Bengaluru");
        TestGeocoder.addresses = Collections.singletonList(address);
        // A second run, now with one address; success shows as no row being left pending.
        Robolectric.buildService(LocationAddressService.class).create().startCommand(0, 1);
        assertTrue(Screens.waitFor(() -> Table_History.getFirstPending(db) == null));

        Table_History row = Table_History.getLastProcessed(db);
        // Locality, thoroughfare and first address line are copied from the Address into the row
        // that was processed.
        assertEquals("Bengaluru", row.getFieldLocality());
        assertEquals("MG Road", row.getFieldThoroughfare());
        assertEquals("MG Road, Bengaluru", row.getFieldAddress1());
    }
}
