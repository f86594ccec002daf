/*
 * Robolectric tests for the app's database. One builds it with DBHandler.create, checks three
 * tables and round-trips a value through Settings. The other stores a document on one fresh app
 * start and reads its TIME after a second start. Screens.reset runs before each test.
 */
package com.johnnysapp.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.database.DBHandler;

/** The app's database.db: created with its tables through the app's own code and resources. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void createMakesTheTablesAndSettingsKeepAValue() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DBHandler.create(context);

		Set<String> tables = new HashSet<>();
		// sqlite_master lists every table; try-with-resources closes the cursor.
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
			while (c.moveToNext()) tables.add(c.getString(0));
		}
		// containsAll lets extra tables pass, and the message prints the set that was found.
		assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("scribble", "todo_list", "settings")));

		Settings settings = new Settings(context, db);
		// The value contains a quote, and it must come back unchanged.
		settings.setSetting("LANG", "it's");
		assertEquals("it's", settings.getSetting("LANG"));
		// An unset key returns the default given.
		assertEquals("fallback", settings.getSetting("NOT_SET", "fallback"));
	}

	@Test
	public void aDocumentKeepsItsDateWhenTheAppStartsAgain() {
		ContentValues doc = new ContentValues();
		doc.put("MEDIA_TYPE", "D");
		doc.put("TIME", "2019-03-04 10:00:00");
		doc.put("LAST_TIME", "2024-05-06 11:00:00");
		// The first freshApp start supplies the database for the insert, with "ID" as the
		// null-column hack.
		Screens.freshApp().insert("media_documents", "ID", doc);
		// The next start runs the table updates again.
		SQLiteDatabase db = Screens.freshApp();
		// TIME must keep the value inserted before the second start.
		assertEquals("2019-03-04 10:00:00", Screens.text(db, "SELECT TIME FROM media_documents"));
	}
}
