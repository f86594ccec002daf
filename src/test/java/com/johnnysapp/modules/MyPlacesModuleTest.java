/*
 * Robolectric tests for the saved places list, the movements tab, a place's view and delete,
 * picking a point on the map, weather, altitude and forecast fetched from the server, the home
 * screen's current place card, the spoken location summary, the route plan, and saving the current
 * location. The place helper inserts a my_places row and seeds the Pref keys MP_<id>_TEMP_* so the
 * list treats that place's weather as already fetched, while the movement helper writes into the
 * separate location history database that nearestPlaceOfMovements reads back. Tests that reach the
 * server call Screens.online and poll with Screens.waitFor until the fetched values show up.
 * Location is faked through Robolectric's LocationManager shadow, with gpsFix building a fix
 * stamped with the current time.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.anees4ever.googlemap.Activity_GoogleMap;
import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_Forecast;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaceEdit;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlacePick;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaceView;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlaces;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_RoutePlan;
import main.java.com.selvavia._new_ui.module_myplaces.PlacesProcessor;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.weather.CurrentLocationView;

/**
 * My places and movements, a place's weather, altitude and forecast (from the server, the
 * stand-in in stubs/server), a place's view, the route plan and saving where one is.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPlacesModuleTest {

	/**
	 * Main app database from Screens.freshApp; movements live in a different database opened
	 * through DatabaseHandler_LocationHistory.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Each test starts from the handle freshApp returns.
		db = Screens.freshApp();
		// The list shows each place's weather from its cache; a cached icon keeps it off the
		// network.
		File icon = new File(Screens.app().getCacheDir(), "weather_30.png");
		// A one-byte file named weather_30.png in the cache dir; 30 is the TEMP_ICON value that
		// place() stores, so the file name and the stored icon match.
		try (FileOutputStream out = new FileOutputStream(icon)) {
			out.write(new byte[]{0});
		}
	}

	/** A place with a location, its weather cached as fresh. */
	private int place(String title, String type, double lat, double lon) {
		ContentValues cv = new ContentValues();
		cv.put("PLACE_TYPE", type);
		cv.put("PLACE_TITLE", title);
		cv.put("PLACE_LAT", lat);
		cv.put("PLACE_LON", lon);
		// Every place gets altitude 12.0 and SORT_ORDER 1, so list order between places is not set
		// by SORT_ORDER.
		cv.put("PLACE_ALT", 12.0);
		cv.put("ADDRESS1", title + " street");
		cv.put("SORT_ORDER", 1);
		int id = (int) db.insert("my_places", null, cv);
		// Keys are prefixed with the row id; TEMP_DATE is now so the cached weather counts as
		// fresh, and TEMP_ICON names the cached weather_30.png.
		Pref.init(Screens.app()).setBoolean("MP_" + id + "_TEMP_FOUND", true)
				.setString("MP_" + id + "_TEMP_VALUE", "24").setString("MP_" + id + "_TEMP_DATE", DateUtils.getDateTimeStr())
				.setString("MP_" + id + "_TEMP_TEXT", "Sunny").setString("MP_" + id + "_TEMP_ICON", "30");
		// On a fresh table the first inserted place gets id 1, which
		// movementsGetTheirNearestPlaceOnlyOnceAHomeExists relies on.
		return id;
	}

	/**
	 * Adds one already processed movement at the given point; NEAREST_MYPLACE 0 marks it as not
	 * yet matched to any place.
	 */
	private static void movement(String address, double lat, double lon) {
		ContentValues cv = new ContentValues();
		cv.put("LOCATION_LAT", lat);
		cv.put("LOCATION_LON", lon);
		cv.put("THOROUGHFARE", address);
		cv.put("ADDRESS1", address);
		cv.put("UPDATED_ON", DateUtils.getDateTimeStr());
		cv.put("LAST_SEEN", DateUtils.getDateTimeStr());
		cv.put("LOCATION_ALT", 5.0);
		cv.put("ALTITUDE_UPDATED", "T");
		cv.put("PROCESSED", "T");
		cv.put("NEAREST_MYPLACE", 0);
		// Written through the location history handler, not db, since movements are kept in their
		// own database.
		new DatabaseHandler_LocationHistory(Screens.app()).getWritableDatabase().insert("history", null, cv);
	}

	private static int nearestPlaceOfMovements() {
		// IFNULL turns the MAX over an empty history into 0; with one movement it is simply that
		// row's NEAREST_MYPLACE.
		return Screens.count(new DatabaseHandler_LocationHistory(Screens.app()).getReadableDatabase(),
				"SELECT IFNULL(MAX(NEAREST_MYPLACE),0) FROM history");
	}

	@Test
	public void theMovementsTabListsTheLocationHistory() throws Exception {
		movement("Market Road", 10.52, 76.21);

		Intent movementsTab = Screens.intent(Modules.getActivity(Modules.MY_MOVEMENTS));
		// TAB 1 opens the activity on its second page, the movements list.
		movementsTab.putExtra("TAB", 1);
		Screens.Screen movements = Screens.open(movementsTab);
		String rows = Screens.rows(Screens.page(movements).findViewById(R.id.rvHistory));
		assertTrue(rows, rows.contains("Market Road"));
	}

	@Test
	public void movementsGetTheirNearestPlaceOnlyOnceAHomeExists() {
		movement("Market Road", 10.52, 76.21);
		PlacesProcessor.updateHomeIfRequired(Screens.app(), db);
		// With no places saved, the movement stays unmatched and keeps 0.
		assertEquals(0, nearestPlaceOfMovements());

		// Home lies 0.01 degrees south and west of the movement at 10.52, 76.21, so it is the only
		// candidate to become its nearest place.
		int home = place("Home", "M", 10.51, 76.20);
		PlacesProcessor.updateHomeIfRequired(Screens.app(), db);
		assertEquals(1, home);
		// The update now sets the movement's nearest place to the Home row's id, 1.
		assertEquals(home, nearestPlaceOfMovements());
	}

	@Test
	public void aPlaceOpensInItsViewAndDeletingItThereDropsItFromTheList() throws Exception {
		place("Home", "M", 9.93, 76.26);
		// Two places about 0.05 degrees apart; the Office view is expected to state its distance
		// from Home.
		int office = place("Office", "M", 9.98, 76.28);

		Screens.Screen places = Screens.open(Screens.intent(Modules.getActivity(Modules.MY_PLACES)));
		RecyclerView list = Screens.page(places, 0).findViewById(R.id.rvMyPlaces);
		String rows = Screens.rows(list);
		assertTrue(rows, rows.contains("Home") && rows.contains("Office"));
		// Tapping the row starts the place view with the place's id as the ID extra, checked next.
		Screens.tapRow(list, "Office");

		Screens.Screen view = Screens.openNext(places, Activity_MyPlaceView.class);
		assertEquals(office, view.intent.getIntExtra("ID", 0));
		assertEquals("Office", ((TextView) view.activity.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(((TextView) view.activity.findViewById(R.id.tvDistanceFromHome)).getText().toString().contains("from Home"));

		Screens.menu(view, R.id.action_delete);
		// The delete asks for confirmation; the positive button confirms, and settle runs the work
		// queued behind it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertTrue(view.activity.isFinishing());
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM my_places WHERE ID=?", String.valueOf(office)));

		Screens.close(view);
		// After the view closes, the places page is read again and must show only Home.
		rows = Screens.rows(Screens.page(places).findViewById(R.id.rvMyPlaces));
		assertTrue(rows, rows.contains("Home"));
		assertFalse(rows, rows.contains("Office"));
	}

	@Test
	public void eachPlaceInTheListShowsItsCoordinates() throws Exception {
		place("Office", "M", 9.98, 76.28);

		Screens.Screen places = Screens.open(Screens.intent(Modules.getActivity(Modules.MY_PLACES)));
		RecyclerView list = Screens.page(places, 0).findViewById(R.id.rvMyPlaces);
		// Screens.row finds the list row holding this text; its coordinate line must be shown and
		// not empty.
		TextView latLon = Screens.row(list, "Office").findViewById(R.id.tvLatLon);
		assertEquals(View.VISIBLE, latLon.getVisibility());
		assertFalse(latLon.getText().toString().isEmpty());
	}

	@Test
	public void aPointPickedOnTheMapForANewPlaceShowsItsCoordinates() throws Exception {
		Screens.Screen edit = Screens.open(Screens.intent(Activity_MyPlaceEdit.class));
		// A new place's editor starts the map screen, whose intent is taken here so a result can
		// be delivered for it.
		Intent map = Screens.next(edit, Activity_GoogleMap.class).intent;
		// Delivers the map's answer as if a point were picked: RESULT_OK with latitude and
		// longitude extras.
		shadowOf(edit.activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 9.98).putExtra("longitude", 76.28));
		Screens.settle();

		TextView latLon = edit.activity.findViewById(R.id.tvLatLon);
		assertEquals(View.VISIBLE, latLon.getVisibility());
		assertTrue(latLon.getText().toString(), latLon.getText().toString().startsWith("Location: "));
	}

	@Test
	public void aPlaceShowsItsWeatherAltitudeAndForecastFromTheServer() throws Exception {
		// Near Kochi, one of the places of stubs/server's readings; no weather or altitude yet.
		ContentValues cv = new ContentValues();
		cv.put("PLACE_TYPE", "M");
		cv.put("PLACE_TITLE", "Marine Drive");
		cv.put("PLACE_LAT", 9.98);
		cv.put("PLACE_LON", 76.28);
		// Altitude 0.0 and no TEMP_* keys in Pref, so the list has to fetch both weather and
		// altitude for this place.
		cv.put("PLACE_ALT", 0.0);
		cv.put("SORT_ORDER", 1);
		String id = String.valueOf(db.insert("my_places", null, cv));
		// Icons 11 and 4 are cached the same way setUp caches icon 30.
		for (String code : new String[]{"11", "4"})
			try (FileOutputStream out = new FileOutputStream(new File(Screens.app().getCacheDir(), "weather_" + code + ".png"))) {
				out.write(new byte[]{0});
			}

		Screens.Screen places = Screens.open(Screens.intent(Modules.getActivity(Modules.MY_PLACES)));
		RecyclerView list = Screens.page(places, 0).findViewById(R.id.rvMyPlaces);
		// waitFor polls until the fetched weather text appears in the row or it gives up.
		assertTrue(Screens.waitFor(() -> Screens.rows(list).contains("Partly Cloudy")));
		// The fetched altitude is written back to the row, so PLACE_ALT becomes 3.
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM my_places WHERE ID=? AND PLACE_ALT=3", id) == 1));
		String row = Screens.rows(list);
		// The row shows the stored altitude in feet, here 10 ft, and the fetched temperature as
		// 29.00.
		assertTrue(row, row.contains("29.00") && row.contains("Altitude: 10 ft"));

		// Its weather opens the forecast for the days from today.
		Screens.click(Screens.row(list, "Marine Drive").findViewById(R.id.rlWeatherInfo));
		Screens.Screen forecast = null;
		// Polls for up to ten seconds, settling each round, until the list has started an activity
		// for a result; 7245 is the request code openNext expects it under. If none starts,
		// forecast stays null and the next line fails the test.
		for (long end = System.currentTimeMillis() + 10000; forecast == null && System.currentTimeMillis() < end; Screens.settle())
			if (shadowOf(places.activity).peekNextStartedActivityForResult() != null)
				forecast = Screens.openNext(places, Activity_Forecast.class, 7245);
		String days = Screens.rows(forecast.activity.findViewById(R.id.rvForecasts));
		assertTrue(days, days.contains("Partly Cloudy") && days.contains("Showers") && days.contains("Thunderstorms"));
		String shown = Screens.texts(forecast.activity).toString();
		assertTrue(shown, shown.contains("Kochi - ") && shown.contains("Sunrise: 6:14 am"));
		// More opens the weather's page and lets go of the tab service it bound (none answers here).
		shadowOf(Screens.app()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
		Screens.click(forecast.activity.findViewById(R.id.btnMore));
		assertEquals(Intent.ACTION_VIEW, shadowOf(forecast.activity).getNextStartedActivity().getAction());
		assertEquals(0, shadowOf(Screens.app()).getBoundServiceConnections().size());
	}

	@Test
	public void homesCurrentPlaceCardShowsTheAltitudeTheServerGives() throws Exception {
		// In Bengaluru, 920 m high in stubs/server's readings.
		shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(12.97, 77.59));
		Screens.online();
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		// The current place card opens as a dialog, which waitFor waits for since its data comes
		// from the server.
		Screens.click(home.activity.findViewById(R.id.imgBtnMyPlaceOpen));
		assertTrue(Screens.waitFor(() -> Screens.shownDialog(home.activity) != null));
		TextView altitude = Screens.shownDialog(home.activity).findViewById(R.id.tvStatusAltitude);
		// The card shows the server's altitude as the text 3018.
		assertEquals("3018", altitude.getText().toString());
	}

	@Test
	public void theSpokenSummaryAtASavedPlaceNamesItAndTellsTheTime() throws Exception {
		int id = place("Marine Drive", "M", 9.97, 76.28);
		// As the place editor saves it: every address line, empty or not.
		db.execSQL("UPDATE my_places SET ADDRESS2='', ADDRESS3='' WHERE ID=?", new Object[]{id});
		// The fix is placed on the saved place so the summary can name it.
		shadowOf((LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(9.97, 76.28));
		Screens.online();
		// A plain activity only hosts the CurrentLocationView.
		Activity voice = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the callback lambda store the spoken text.
		String[] said = {null};
		new CurrentLocationView(voice, db).show(true, text -> said[0] = text);
		assertTrue(Screens.waitFor(() -> said[0] != null));
		// Twelve-hour time without a leading zero, e.g. "It is 9:05 AM, ..." matches while "It is
		// 09:05 AM" and "13:05" do not.
		assertTrue(said[0], said[0].matches("It is ([1-9]|1[0-2]):[0-5][0-9] (AM|PM), .*"));
		assertTrue(said[0], said[0].contains("You are at Marine Drive. "));
	}

	@Test
	public void routePointsComeFromPlacesWithALocationAndAreKept() throws Exception {
		int lake = place("Lake House", "M", 9.93, 76.26);
		// A place at 0, 0 counts as having no location, so it should not become a route point.
		int nowhere = place("Nowhere", "M", 0, 0);

		Screens.Screen route = Screens.open(Screens.intent(Activity_RoutePlan.class));
		for (int id : new int[]{lake, nowhere}) {
			Screens.menu(route, R.id.action_add);
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			// Item 0 of the add dialog opens the place picker, whose intent is taken and answered
			// with the place's id as ASSET_ID.
			dialog.clickOnItem(0);
			Screens.settle();
			Intent pick = shadowOf(route.activity).getNextStartedActivityForResult().intent;
			assertEquals(Activity_MyPlacePick.class.getName(), pick.getComponent().getClassName());
			Intent picked = new Intent().putExtra("ASSET_ID", id);
			shadowOf(route.activity).receiveResult(pick, Activity.RESULT_OK, picked);
			Screens.settle();
		}

		// loadItemsList reads the kept points back; one point shows the 0, 0 place was dropped
		// while Lake House was kept.
		ArrayList<ContentValues> points = Activity_RoutePlan.loadItemsList(route.activity);
		assertEquals(1, points.size());
		assertEquals("Lake House", points.get(0).getAsString("title"));
		// Coordinates come back as floats, so they are compared with a small tolerance.
		assertEquals(9.93f, points.get(0).getAsFloat("lat"), 0.0001f);
		assertEquals(76.26f, points.get(0).getAsFloat("lng"), 0.0001f);
		String rows = Screens.rows(route.activity.findViewById(R.id.rvItems));
		assertTrue(rows, rows.contains("Lake House"));

		// Kept text that cannot be read gives no points rather than an error.
		Pref.init(Screens.app()).setString("ROUTE_PLAN_ITEMS", "not json");
		assertEquals(0, Activity_RoutePlan.loadItemsList(route.activity).size());
	}

	@Test
	public void theCurrentLocationIsSavedThroughThePlaceEditorOrNotAtAllWithoutAFix() throws Exception {
		LocationManager lm = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off there is no fix, so no editor may be
		// started.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity voice = Robolectric.buildActivity(Activity.class).setup().get();

		Activity_MyPlaces.pickCurrentLocation(voice, false);
		Screens.settle();
		assertNull(shadowOf(voice).getNextStartedActivity());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on and a recent fix, the editor is started with the fix as LAT and LON and
		// place type M.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(9.95, 76.27));
		Activity_MyPlaces.pickCurrentLocation(voice, false);
		Screens.settle();
		Intent editor = shadowOf(voice).getNextStartedActivity();
		assertNotNull(editor);
		assertEquals(Activity_MyPlaceEdit.class.getName(), editor.getComponent().getClassName());
		assertEquals(9.95, editor.getDoubleExtra("LAT", 0), 0.0001);
		assertEquals(76.27, editor.getDoubleExtra("LON", 0), 0.0001);
		assertEquals("M", editor.getStringExtra("PLACE_TYPE"));
	}

	/** A GPS fix at this point, taken now. */
	private static Location gpsFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The time is set to now so the fix reads as current rather than stale.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
