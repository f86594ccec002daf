package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.intent_filters.Activity_MigrateImport;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;

/**
 * The older app hands its data over (Activity_MigrateImport) and the new app's first start
 * (Activity_Begin) asks for it and unpacks it. Both apps run in this one process, so the old
 * app's data is made, packed, wiped, and must come back.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void aFirstStartBesideTheOldAppTakesOverItsFilesDatabaseAndSettings() throws Exception {
		Context app = Screens.app();
		File dataDir = app.getFilesDir().getParentFile();
		File note = new File(app.getFilesDir(), "notes/old.txt");
		note.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(note)) {
			w.write("from the old app");
		}
		new Settings(app, ActivityEx.createDb(app)).setSetting("OLD_KEY", "kept");
		Screens.reset();
		app.getSharedPreferences("com.atoz.johnnysapp_preferences", Context.MODE_PRIVATE).edit().putString("OLD_PREF", "ta").commit();

		// The old app answers the newer app's GET_DATA call with a packed copy of its data.
		Intent get = new Intent(Activity_MigrateImport.MIGRATION_ACTION);
		get.setClassName(app, Activity_MigrateImport.class.getName());
		Screens.Screen old = Screens.open(get);
		assertEquals(Activity.RESULT_OK, shadowOf(old.activity).getResultCode());
		Intent answer = shadowOf(old.activity).getResultIntent();
		assertEquals("content", answer.getData().getScheme());
		assertTrue((answer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Screens.close(old);
		// The old app's provider serves the file from its private cache (a stream: under Robolectric on
		// Java 17 a provider's file descriptor cannot be closed).
		assertFalse(new File(app.getExternalCacheDir(), "data.migrate").exists());
		byte[] zip = Files.readAllBytes(new File(app.getCacheDir(), "data.migrate").toPath());
		shadowOf(app.getContentResolver()).registerInputStream(answer.getData(), new ByteArrayInputStream(zip));

		// The new app starts with none of it, beside the old app.
		assertTrue(note.delete());
		assertTrue(app.deleteDatabase("database.db"));
		assertTrue(new File(dataDir, "shared_prefs/com.atoz.johnnysapp_preferences.xml").delete());
		PackageInfo oldApp = new PackageInfo();
		oldApp.packageName = "com.atoz.johnnysapp";
		shadowOf(app.getPackageManager()).installPackage(oldApp);

		Screens.Screen begin = Screens.open(Screens.launcherIntent());
		ShadowActivity.IntentForResult ask = Screens.nextStarted(begin.activity);
		assertEquals(4321, ask.requestCode);
		assertEquals(Activity_MigrateImport.MIGRATION_ACTION, ask.intent.getAction());
		assertEquals("com.atoz.johnnysapp", ask.intent.getComponent().getPackageName());
		assertEquals(Activity_MigrateImport.class.getName(), ask.intent.getComponent().getClassName());

		shadowOf(begin.activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
		Screens.settle();
		assertEquals("from the old app", new String(Files.readAllBytes(note.toPath())));
		assertEquals(0, app.getExternalCacheDir().list().length);
		// The old app's default preferences were unpacked and renamed to the new app's (their
		// content can't be read back here: this process loaded the new name's before).
		assertFalse(new File(dataDir, "shared_prefs/com.atoz.johnnysapp_preferences.xml").exists());
		assertTrue(new File(dataDir, "shared_prefs/" + app.getPackageName() + "_preferences.xml").exists());
		// The start goes on with the first-run gates, on the old app's database, still open.
		Screens.next(begin, Activity_PrivacyPolicy.class);
		assertTrue(ActivityEx.Db.isOpen());
		Settings settings = new Settings(app, ActivityEx.Db);
		assertEquals("kept", settings.getSetting("OLD_KEY"));
		assertFalse(settings.getSettingBoolean("APP_INIT_COMPLETED", true));
	}
}
