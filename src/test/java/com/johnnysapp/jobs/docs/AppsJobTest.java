/*
 * Drives the apps module end to end under Robolectric. installedAndIndexed registers a launcher
 * app with the package manager and adds its media_documents row of type 'A'. The tests then open
 * the module's list, the picker and the entry screen through the Screens helpers. rows reads back
 * the names the list renders, keyword edits a stored row straight through ActivityEx.Db, and
 * appMenu taps a saved tile and picks an item from the dialog it raises. The assertions check both
 * the stored rows and the intents the activities start, so a test passes only when what is on
 * screen and what is saved agree.
 */
package com.johnnysapp.jobs.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_apps.Activity_AppsPick;
import main.java.com.selvavia._new_ui.module_apps.Activity_Apps_Entry;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** An installed app is picked, keyworded, kept in My apps and launched from there. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobTest {

	/**
	 * Package name used both as the app's package and as its MEDIA_PATH; rows are matched back to
	 * the app by MEDIA_PATH in keyword and in the queries.
	 */
	private static final String NOTES = "org.example.notes";

	@Before
	public void setUp() {
		// ActivityEx.Db is a static handle that every test reads, so each test calls
		// Screens.reset() before it seeds rows or opens screens.
		Screens.reset();
	}

	/** An installed app with a launcher activity, listed in media_documents as the app indexer does. */
	private static void installedAndIndexed(String pkg, String name) {
		// The launcher component is the package plus ".Main", so for NOTES it is
		// org.example.notes.Main.
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		// The activity and its MAIN/LAUNCHER filter are registered so the package manager can
		// resolve a launch intent for pkg; the launch assertion in the first test relies on this.
		shadowOf(Screens.app().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Screens.app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
		ContentValues row = new ContentValues();
		row.put("MEDIA_NAME", name);
		row.put("MEDIA_DESCRIPTION", "");
		row.put("MEDIA_KEYS", "");
		row.put("MEDIA_TYPE", "A");
		row.put("MTYPE", "application");
		row.put("TIME", DateUtils.getDateTimeStr());
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		row.put("MEDIA_PATH", pkg);
		// MEDIA_KEYS starts empty. As the first test shows, such a row is offered as a picker
		// candidate but is not listed among the saved apps until keywords are stored.
		ActivityEx.createDb(Screens.app()).insert("media_documents", "ID", row);
	}

	/** The names the apps list shows, one a line. */
	private static String rows(RecyclerView list) {
		// The list is laid out first so that findViewHolderForAdapterPosition returns holders. A
		// position with no holder, or whose item view is not VISIBLE, is skipped, so the result
		// holds only names a user can see.
		Screens.laidOut(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null && holder.itemView.getVisibility() == View.VISIBLE)
				sb.append(((TextView) holder.itemView.findViewById(R.id.tvName)).getText()).append('\n');
		}
		// Every name ends with a newline, so an empty list gives "" and a single app gives
		// "Notes\n".
		return sb.toString();
	}

	/**
	 * Sets MEDIA_KEYS on every media_documents row whose MEDIA_PATH is pkg, without going through
	 * the entry screen. It uses ActivityEx.Db, so it is called after installedAndIndexed has
	 * created the database.
	 */
	private static void keyword(String pkg, String keys) {
		ContentValues keyed = new ContentValues();
		keyed.put("MEDIA_KEYS", keys);
		ActivityEx.Db.update("media_documents", keyed, "MEDIA_PATH=?", new String[]{pkg});
	}

	/** Taps the app's tile and picks that entry of its menu. */
	private static void appMenu(Screens.Screen apps, int position, int option) {
		// position is the adapter position in the saved-apps list; option is the index of the item
		// chosen in the dialog that the tap raises.
		Screens.tapRow((RecyclerView) apps.activity.findViewById(R.id.gvAppsListSaved), position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		Screens.settle();
	}

	@Test
	public void aPickedAppIsKeywordedListedAndLaunched() throws Exception {
		installedAndIndexed(NOTES, "Notes");
		// Before anything is keyworded, the indexed app is not among the saved apps, so the list
		// starts empty.
		Screens.Screen apps = Screens.open(Screens.intent(Modules.getActivity(Modules.APPS)));
		assertEquals("", rows(apps.activity.findViewById(R.id.gvAppsListSaved)));

		Screens.menu(apps, R.id.action_add);
		Screens.Screen pick = Screens.openNext(apps, Activity_AppsPick.class);
		RecyclerView candidates = pick.activity.findViewById(R.id.gvAppsListSaved);
		// The picker shows its candidates under the same view id, gvAppsListSaved, and the one
		// unkeyworded app is offered.
		assertEquals("Notes\n", rows(candidates));
		Screens.tapRow(candidates, 0);

		// Tapping the candidate opens the entry screen with the app's indexed name already filled
		// in.
		Screens.Screen entry = Screens.openNext(pick, Activity_Apps_Entry.class);
		assertEquals("Notes", ((EditText) entry.activity.findViewById(R.id.edMediaName)).getText().toString());
		Screens.type(entry, R.id.edKeywords, "shopping list");
		Screens.menu(entry, R.id.action_save);
		// Saving and closing the entry screen leaves the picker finishing too, so the user returns
		// straight to the list.
		Screens.close(entry);
		assertTrue(pick.activity.isFinishing());
		Screens.close(pick);

		// The keywords are written onto the existing indexed row (type 'A', MEDIA_PATH NOTES)
		// rather than a new one, and that row now appears in the saved list.
		assertEquals("shopping list", Screens.text(ActivityEx.Db, "SELECT MEDIA_KEYS FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH=?", NOTES));
		assertEquals("Notes\n", rows(apps.activity.findViewById(R.id.gvAppsListSaved)));
		// Menu item 0 launches the app. The started intent must target the NOTES package, which
		// resolves through the launcher filter registered in installedAndIndexed.
		appMenu(apps, 0, 0);
		Intent launched = shadowOf(apps.activity).getNextStartedActivity();
		assertEquals(NOTES, launched.getComponent().getPackageName());
	}

	@Test
	public void severalAppsKeywordedTogetherAreSavedAsApps() throws Exception {
		// Builds the list the entry screen accepts in EXTRA_STREAM: one ContentValues per app with
		// the lowercase keys media_id, path, name, description and media_keys. media_id is 0 for
		// both apps.
		ArrayList<ContentValues> picked = new ArrayList<>();
		for (String pkg : new String[]{NOTES, "org.example.maps"}) {
			ContentValues app = new ContentValues();
			app.put("media_id", 0);
			app.put("path", pkg);
			app.put("name", pkg);
			app.put("description", "");
			app.put("media_keys", "");
			picked.add(app);
		}
		// Opened with two apps, the entry screen saves the one typed keyword onto each, so two
		// rows of type 'A' end up keyed "travel".
		Screens.Screen entry = Screens.open(Screens.intent(Activity_Apps_Entry.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
		Screens.type(entry, R.id.edKeywords, "travel");
		Screens.menu(entry, R.id.action_save);
		Screens.close(entry);
		assertEquals(2, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_KEYS='travel'"));
	}

	@Test
	public void aSavedAppShowsItsInfoAnUninstalledOneOnlyWarnsAndAnAppIsRemoved() throws Exception {
		installedAndIndexed(NOTES, "Notes");
		keyword(NOTES, "notes");
		// A row for a package that is never installed, inserted straight into the table with
		// keywords so that it is listed as a saved app.
		ContentValues gone = new ContentValues();
		gone.put("MEDIA_NAME", "Gone");
		gone.put("MEDIA_PATH", "org.example.gone");
		gone.put("MEDIA_KEYS", "old");
		gone.put("MEDIA_TYPE", "A");
		ActivityEx.Db.insert("media_documents", "ID", gone);
		Screens.Screen apps = Screens.open(Screens.intent(Modules.getActivity(Modules.APPS)));
		// Gone is listed before Notes, so in the menu calls below position 0 is the uninstalled
		// app and position 1 is NOTES.
		assertEquals("Gone\nNotes\n", rows(apps.activity.findViewById(R.id.gvAppsListSaved)));

		// Launching the uninstalled app starts no activity and only shows a toast.
		appMenu(apps, 0, 0);
		assertNull(shadowOf(apps.activity).getNextStartedActivity());
		assertEquals("Unable to start", ShadowToast.getTextOfLatestToast());

		// Menu item 1 opens the system app-details settings for the package, passed as a package:
		// URI.
		appMenu(apps, 1, 1);
		Intent info = shadowOf(apps.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:" + NOTES, info.getDataString());

		// Menu item 2 opens the entry screen. Because NOTES has keywords it opens read-only, yet
		// its menu still offers delete.
		appMenu(apps, 1, 2);
		Screens.Screen entry = Screens.openNext(apps, Activity_Apps_Entry.class);
		assertFalse("a keyworded app opens read-only", entry.activity.findViewById(R.id.edKeywords).isFocusableInTouchMode());
		Screens.menu(entry, R.id.action_delete);
		// Confirming the dialog deletes the row found by MEDIA_PATH and finishes the entry screen;
		// the list then shows only Gone.
		Screens.answer(entry, DialogInterface.BUTTON_POSITIVE);
		assertTrue(entry.activity.isFinishing());
		Screens.close(entry);
		assertNull(Screens.text(ActivityEx.Db, "SELECT ID FROM media_documents WHERE MEDIA_PATH=?", NOTES));
		assertEquals("Gone\n", rows(apps.activity.findViewById(R.id.gvAppsListSaved)));
	}
}
