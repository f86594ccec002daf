/*
 * Drives the settings screens through the Screens helpers and checks each change where it lands:
 * in the settings table read through a new Settings on ActivityEx.Db, in the Pref store, and in
 * the summary the screen shows. Each test opens a screen, picks a header or a preference, acts
 * through a dialog or a row, then reads the stores back. The category tests work on
 * Activity_Para's list, whose rows are ContentValues keyed by PCODE. Every test starts after
 * Screens.freshApp(), and tearDown puts back the default locale that the language test changes.
 */
package com.johnnysapp.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.java.com.selvavia._new_ui.activities.Activity_ChooseLanguage;
import main.java.com.selvavia._new_ui.activities.common.Activity_Para;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * The option screens store each value where the app reads it, and show what is stored; the
 * share-data and language headers; the category lists (para).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsTest {

	/**
	 * The application from Screens.app(), taken anew after each freshApp so that every test reads
	 * and writes the stores of its own fresh app.
	 */
	private Application app;
	/**
	 * The default locale as it was before the test, kept so tearDown can restore it whatever
	 * language was chosen.
	 */
	private Locale locale;

	/**
	 * Screens.freshApp() must run first: the application and the locale are taken only after it.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.freshApp();
		app = Screens.app();
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		// Choosing a language sets the JVM's default locale.
		Locale.setDefault(locale);
	}

	/**
	 * The snooze length goes to the settings table, the missed-reminder warning only to Pref, the
	 * vibrate switch flips on one tap, and the battery seek bar writes to both stores.
	 */
	@Test
	public void reminderOptionsAreStoredWhereTheAppReadsThem() throws Exception {
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Reminders and alerts");
		PreferenceFragment reminders = Screens.shownPreferences(settings.activity);

		Screens.tapPreference(reminders, "SNOOZE_DURATION");
		// enterInDialog needs the dialog that tapPreference has just shown, so the tap must come
		// first.
		enterInDialog(settings, (EditTextPreference) reminders.findPreference("SNOOZE_DURATION"), "15");
		// The fallback of 10 differs from the entered 15, so the assertion passes only on a stored
		// value.
		assertEquals(15, settings().getSettingInt("SNOOZE_DURATION", 10));
		assertTrue(reminders.findPreference("SNOOZE_DURATION").getSummary().toString().contains("15"));

		// The missed-reminder warning is kept by the preference alone, as a string; its readers parse it.
		Screens.tapPreference(reminders, "MISSED_DURATION_WARNING");
		enterInDialog(settings, (EditTextPreference) reminders.findPreference("MISSED_DURATION_WARNING"), "45");
		assertEquals(45, Pref.init(app).getInt("MISSED_DURATION_WARNING", 30));
		// The settings table gives an empty string for this key, which shows the value went only
		// to Pref.
		assertEquals("", settings().getSetting("MISSED_DURATION_WARNING"));

		Screens.tapPreference(reminders, "REMINDER_VIBRATE");
		// The fallback is true, so false can come only from the value stored by the single tap.
		assertFalse(settings().getSettingBoolean("REMINDER_VIBRATE", true));

		((SeekBar) find(Screens.preferenceRow(reminders, "BATTERY_ALERT_PER"), SeekBar.class)).setProgress(40);
		// Setting the progress to 40 is enough to store it; both stores are read with a fallback
		// of 25 so a missed write would show.
		assertEquals(40, settings().getSettingInt("BATTERY_ALERT_PER", 25));
		assertEquals(40, Pref.init(app).getInt("BATTERY_ALERT_PER", 25));
	}

	/**
	 * A value seeded in the settings table is shown by a list preference, a new pick is stored in
	 * minutes, and units and messaging picks change both the stored code and the summary.
	 */
	@Test
	public void clockLocationAndMessagingOptionsShowAndStoreTheirValues() throws Exception {
		// A value only in the settings table (as after a restore) is what the screens show.
		settings().setSetting("CLOCK_SPEAK_INTERVAL", "30");
		// The value is written before the screen opens, so the list preference can only have it
		// from the table when it loads.
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Speaking clock");
		PreferenceFragment clock = Screens.shownPreferences(settings.activity);
		ListPreference interval = (ListPreference) clock.findPreference("CLOCK_SPEAK_INTERVAL");
		assertEquals("30", interval.getValue());
		// The summary text is passed as the failure message so a mismatch shows what was
		// displayed.
		assertTrue(interval.getSummary().toString(), interval.getSummary().toString().contains("30"));

		// A known next speaking time is planted first; a different value after the pick proves it
		// was worked out again.
		Pref.init(app).setString("SPEAK_NEXT_TIME", "2030-01-01 10:00:00");
		Screens.pickPreference(settings, clock, "CLOCK_SPEAK_INTERVAL", "every 2 hours");
		// The entry "every 2 hours" is stored as 120, the interval in minutes; the fallback 60
		// would show a missed write.
		assertEquals(120, settings().getSettingInt("CLOCK_SPEAK_INTERVAL", 60));
		// The clock's next time is worked out again.
		assertNotEquals("2030-01-01 10:00:00", Pref.init(app).getString("SPEAK_NEXT_TIME", ""));

		// Back returns to the header list, which clickHeader needs before the next header can be
		// opened.
		back(settings);
		Screens.clickHeader(settings, "Location and units");
		PreferenceFragment location = Screens.shownPreferences(settings.activity);
		Screens.pickPreference(settings, location, "LOCATION_TEMPERATURE_UNITS", "Fahrenheit");
		assertEquals("F", settings().getSetting("LOCATION_TEMPERATURE_UNITS"));
		assertEquals("Fahrenheit", location.findPreference("LOCATION_TEMPERATURE_UNITS").getSummary().toString());
		// Once the unit is F, 100.0 comes out as 100 × 9 / 5 + 32 = 212, with two decimals and the
		// unit sign.
		assertEquals("212.00 °F", Settings.getTemeratureStr(app, 100.0));

		back(settings);
		Screens.clickHeader(settings, "Messaging");
		PreferenceFragment messaging = Screens.shownPreferences(settings.activity);
		ListPreference mode = (ListPreference) messaging.findPreference("MESSAGING_DEFAULT");
		// The label is looked up from the value "SMS" through the entries, so the pick does not
		// hang on the label's wording.
		Screens.pickPreference(settings, messaging, "MESSAGING_DEFAULT", mode.getEntries()[mode.findIndexOfValue("SMS")].toString());
		assertEquals("SMS", settings().getSetting("MESSAGING_DEFAULT"));
		// For the stored "SMS" the summary shows the phone messaging label, not the stored code.
		assertEquals(app.getString(R.string.label_messaging_phone), mode.getSummary().toString());
	}

	/**
	 * The share header sends one zip of the app's data, and the language header opens the chooser,
	 * whose choice is stored and asks for a restart.
	 */
	@Test
	public void theAppDataIsSharedAsOneZipAndTheLanguageIsChanged() throws Exception {
		Screens.Screen settings = Screens.open(Screens.intent(Preferences.class));
		Screens.clickHeader(settings, "Share app data");
		// The share header starts an ACTION_SEND directly, with no screen of its own in between.
		Intent share = shadowOf(settings.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString(), stream.toString().endsWith("data.app.main.zip"));
		List<String> names = new ArrayList<>();
		// The zip is read from the external cache under the same name that the shared stream ends
		// with.
		for (Object header : new ZipFile(new File(app.getExternalCacheDir(), "data.app.main.zip")).getFileHeaders())
			names.add(((FileHeader) header).getFileName());
		// Exactly three entries, the database first; the names of the other two are not checked.
		assertEquals(3, names.size());
		assertEquals("database.db", names.get(0));

		Screens.clickHeader(settings, "Change language");
		// The chooser is started for a result, and its intent is checked before the screen is
		// opened from it.
		Intent choose = Screens.nextStarted(settings.activity).intent;
		assertEquals(Activity_ChooseLanguage.class.getName(), choose.getComponent().getClassName());
		assertTrue(choose.getBooleanExtra("RESTART", false));
		Screens.Screen languages = Screens.open(choose, settings, -1);
		// Row 1 of the language list is the choice that this test expects to store as "es".
		Screens.tapRow((RecyclerView) languages.activity.findViewById(R.id.languageView), 1);
		Screens.click(languages.activity.findViewById(R.id.btnContinue));
		assertEquals("es", Pref.init(app).getString("LANG", "en"));
		assertTrue(Activity_ChooseLanguage.IsLanguageSet(app));
		// Because the chooser was opened with RESTART set, choosing ends on the restart message.
		assertTrue(Screens.texts(languages.activity).contains(app.getString(R.string.msg_restart_app)));
	}

	/**
	 * Adds a category, edits a fixed one whose code can't change, refuses to delete a fixed row
	 * and deletes the added one after confirmation.
	 */
	@Test
	public void aCategoryListIsEditedAndItsFixedRowsStay() throws Exception {
		// Drawer → Options → scribble categories (Activity_Base.openPara).
		Intent intent = new Intent(app, Activity_Para.class).putExtra("PTYPE", "CATG").putExtra("TITLE", "Scribble categories");
		// The list is opened straight with PTYPE CATG, the same extras the drawer's Options entry
		// passes.
		Screens.Screen para = Screens.open(intent);
		ListView rows = para.activity.findViewById(R.id.lvCategory);
		// The rows present before any edit are the fixed ones; their count is the baseline for
		// later checks.
		int fixedRows = rows.getAdapter().getCount();
		assertTrue(fixedRows > 0);

		Screens.menu(para, R.id.action_add);
		((EditText) para.activity.findViewById(R.id.edPcode)).setText("bday");
		((EditText) para.activity.findViewById(R.id.edDescription)).setText("Birthdays");
		Screens.menu(para, R.id.action_save);
		// The code typed as "bday" is stored upper-cased, so it is looked up as BDAY.
		assertEquals("Birthdays", description("BDAY"));
		assertEquals(fixedRows + 1, rows.getAdapter().getCount());

		// Tapping a row edits it; a fixed (read-only) row keeps its code.
		int purchase = position(para, "PRCH");
		rows.performItemClick(null, purchase, 0);
		// Opening an existing row for edit disables its code field, so only the description can
		// change.
		assertFalse(para.activity.findViewById(R.id.edPcode).isEnabled());
		((EditText) para.activity.findViewById(R.id.edDescription)).setText("Shopping");
		Screens.menu(para, R.id.action_save);
		assertEquals("Shopping", description("PRCH"));

		// A fixed row cannot be deleted; another one can, once confirmed.
		longPress(rows, position(para, "PRCH"));
		// Item 1 of the long-press menu is the delete choice; on a fixed row it only shows a toast
		// and keeps the row.
		clickItem(para, 1);
		assertEquals(app.getString(R.string.msg_unable_to_delete_readonly), ShadowToast.getTextOfLatestToast());
		assertEquals("Shopping", description("PRCH"));
		longPress(rows, position(para, "BDAY"));
		clickItem(para, 1);
		// The added row is deleted only after the confirmation dialog's positive button.
		Screens.click(((AlertDialog) Screens.shownDialog(para.activity)).getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(description("BDAY"));
		// After the delete the list is back to the fixed rows alone.
		assertEquals(fixedRows, rows.getAdapter().getCount());
	}

	/**
	 * In the picker, categories used in scribbles but without a row of their own are ordered by
	 * last use, not by count, and editing one fills its code as for a new row.
	 */
	@Test
	public void thePickerPutsTheLastUsedCategoryFirstAndEditsOneThatHasNoRow() throws Exception {
		// Neither category has a row of its own: GYM is the last used, TRIP the most used.
		ActivityEx.Db.execSQL("INSERT INTO scribble(SCRIBBLE_TYPE,CATEGORY,LAST_TIME) VALUES('S','TRIP','2026-01-01 10:00:00'),"
				+ "('S','TRIP','2026-01-02 10:00:00'),('S','GYM','2026-01-03 10:00:00')");
		// TAP_TO_SELECT opens the list as a picker; GYM comes first with the latest LAST_TIME even
		// though TRIP is used twice.
		Screens.Screen para = Screens.open(new Intent(app, Activity_Para.class).putExtra("PTYPE", "CATG").putExtra("TAP_TO_SELECT", true));
		assertEquals(0, position(para, "GYM"));
		assertEquals(1, position(para, "TRIP"));

		// A used category without its own row is edited as a new one.
		longPress((ListView) para.activity.findViewById(R.id.lvCategory), position(para, "TRIP"));
		// Item 0 of the menu edits; for a category with no row the code field is filled with its
		// name.
		clickItem(para, 0);
		assertEquals("TRIP", ((EditText) para.activity.findViewById(R.id.edPcode)).getText().toString());
	}

	/**
	 * A new Settings over the shared ActivityEx.Db for each read, so it sees whatever the screens
	 * have just written.
	 */
	private Settings settings() {
		return new Settings(app, ActivityEx.Db);
	}

	/** Types into an edit preference's dialog and presses OK. */
	private static void enterInDialog(Screens.Screen screen, EditTextPreference preference, String text) {
		// The dialog must already be shown; the text goes into the preference's own EditText,
		// which the positive button commits.
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(screen.activity);
		assertNotNull(dialog);
		preference.getEditText().setText(text);
		Screens.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Calls the long-click listener itself with a null view, then settles so the menu dialog it
	 * opens is shown.
	 */
	private static void longPress(ListView rows, int position) {
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, 0);
		Screens.settle();
	}

	private static void back(Screens.Screen screen) {
		// Settles after back so the header list is in place before the next click.
		screen.activity.onBackPressed();
		Screens.settle();
	}

	/**
	 * Clicks an item of whichever AlertDialog is showing, with its position also used as its id,
	 * then settles so the effect is done.
	 */
	private static void clickItem(Screens.Screen screen, int index) {
		AlertDialog dialog = (AlertDialog) Screens.shownDialog(screen.activity);
		dialog.getListView().performItemClick(null, index, index);
		Screens.settle();
	}

	/**
	 * Searches depth-first and returns the root itself if it matches, or null when no view of the
	 * type is found.
	 */
	private static View find(View root, Class<?> type) {
		if (type.isInstance(root)) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Matches PCODE on each adapter item; a missing code throws AssertionError so the test fails
	 * there, not later.
	 */
	private static int position(Screens.Screen para, String code) {
		ListView rows = para.activity.findViewById(R.id.lvCategory);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (code.equals(((ContentValues) rows.getAdapter().getItem(i)).getAsString("PCODE"))) return i;
		throw new AssertionError("no row " + code);
	}

	/**
	 * Gives null when no CATG row has the code, which the delete check relies on.
	 */
	private static String description(String code) {
		return Screens.text(ActivityEx.Db, "SELECT DESCRIPTION FROM para WHERE PTYPE='CATG' AND PCODE=?", code);
	}
}
