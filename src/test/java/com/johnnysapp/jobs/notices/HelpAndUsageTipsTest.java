package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import main.java.com.selvavia._new_ui._help_guidance.Activity_GuidanceEntry;
import main.java.com.selvavia._new_ui._help_guidance.Activity_GuidanceList;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.activities.Activity_Help_Popup;
import main.java.com.selvavia._new_ui.activities.Activity_Notifications;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.UsageNotifications;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribbles;

/** J40: help pages from a module tile and a screen's help icon, and the usage tip that leads to an entry screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndUsageTipsTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		// The app keeps its usage-tip helper, with its database, in a static field.
		UsageNotifications.instance = null;
	}

	private static Screens.Screen home() throws Exception {
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Home.class), null, -1);
	}

	@Test
	public void aModuleTilesHelpButtonShowsThatModulesHelpPage() throws Exception {
		Screens.Screen home = home();
		Screens.click(((ViewGroup) home.activity.findViewById(R.id.llBottomActionBar)).getChildAt(1));
		RecyclerView tiles = home.activity.findViewById(R.id.rvModules);
		String scribbles = Lang.getString(home.activity, R.string.label_module_scribbles);
		View help = null;
		for (int i = 0; i < tiles.getAdapter().getItemCount() && help == null; i++) {
			tiles.scrollToPosition(i);
			Screens.settle();
			RecyclerView.ViewHolder holder = tiles.findViewHolderForAdapterPosition(i);
			TextView label = holder == null ? null : holder.itemView.findViewById(R.id.icon1);
			if (label != null && label.getText().toString().startsWith(scribbles)) help = holder.itemView.findViewById(R.id.help1);
		}
		assertNotNull("no Scribbles tile", help);
		assertEquals(View.VISIBLE, help.getVisibility());
		Screens.click(help);

		ShadowActivity.IntentForResult next = Screens.nextStarted(home.activity);
		assertEquals(Activity_Help_Popup.class.getName(), next.intent.getComponent().getClassName());
		String page = "file:///android_asset/help/en/scribbles.htm";
		assertEquals(page, next.intent.getStringExtra("fileName"));
		Screens.Screen popup = Screens.open(next.intent, home, next.requestCode);
		WebView content = popup.activity.findViewById(R.id.wvContent);
		assertEquals(page, shadowOf(content).getLastLoadedUrl());
		// The help pages are not bundled with this code: a page that fails to load shows the help error instead.
		shadowOf(content).getWebViewClient().onReceivedError(content, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", page);
		assertEquals(Lang.getString(popup.activity, R.string.msg_help_error), shadowOf(content).getLastLoadData().data);
		Screens.click(popup.activity.findViewById(R.id.imgBtnClose));
		assertTrue(popup.activity.isFinishing());
	}

	@Test
	public void aScreensHelpIconAndTheFullHelpFollowTheScreenAndTheLanguage() throws Exception {
		// The scribbles screen adds a help icon to its menu that opens its own context page.
		Screens.Screen list = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Scribbles.class), null, -1);
		Menu menu = new RoboMenu(list.activity);
		list.activity.onCreateOptionsMenu(menu);
		list.activity.onPrepareOptionsMenu(menu);
		assertNotNull("no help icon", menu.findItem(-1111));
		list.activity.onOptionsItemSelected(menu.findItem(-1111));
		Intent popup = Screens.nextStarted(list.activity).intent;
		assertEquals(Activity_Help_Popup.class.getName(), popup.getComponent().getClassName());
		assertEquals("file:///android_asset/help/en/_context_scribbles.html", popup.getStringExtra("fileName"));

		// The full help opens its index, or a module's page, in the chosen language.
		Pref.init(list.activity).setString("LANG", "es");
		Screens.Screen full = Screens.open(new Intent(list.activity, Activity_Help.class), list, -1);
		assertEquals("file:///android_asset/help/es/home.htm", shadowOf((WebView) full.activity.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		Screens.close(full);
		full = Screens.open(new Intent(list.activity, Activity_Help.class).putExtra("page_id", 110), list, -1);
		assertEquals("file:///android_asset/help/es/medication_schedule.html", shadowOf((WebView) full.activity.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		Screens.close(full);
		// A page id without help closes the help at once.
		full = Screens.open(new Intent(list.activity, Activity_Help.class).putExtra("page_id", 2001), list, -1);
		assertTrue(full.activity.isFinishing());
	}

	@Test
	public void anEmptyModuleShowsItsUsageTipOnceAndItsActionOpensTheEntryScreen() throws Exception {
		ContentValues tip = new ContentValues();
		tip.put("SRC", UsageNotifications.SRC_SCRIBBLES);
		tip.put("SECTION", UsageNotifications.SRC_SCRIBBLES_SECTION_EMPTY);
		tip.put("ALERT_VERSION", 0);
		tip.put("TITLE", "Your first scribble");
		tip.put("SHORTHTML", "Jot things down.");
		tip.put("LONGHTML", "<b>Scribbles</b> keep notes.");
		tip.put("ACTION1", "Try now");
		tip.put("ACTION2", "");
		tip.put("LASTDATE", "");
		tip.put("ALERTON", "");
		ActivityEx.createDb(RuntimeEnvironment.getApplication()).insert("usage_alerts", null, tip);
		ActivityEx.Db.execSQL("DELETE FROM scribble");

		Screens.Screen list = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Scribbles.class), null, -1);
		ShadowActivity.IntentForResult next = Screens.nextStarted(list.activity);
		assertNotNull("no usage tip", next);
		assertEquals(Activity_Notifications.class.getName(), next.intent.getComponent().getClassName());
		Screens.Screen tipScreen = Screens.open(next.intent, list, -1);
		assertEquals("Your first scribble", ((TextView) tipScreen.activity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Try now", ((TextView) tipScreen.activity.findViewById(R.id.btnAction1)).getText().toString());
		assertEquals(View.GONE, tipScreen.activity.findViewById(R.id.btnAction2).getVisibility());

		Screens.click(tipScreen.activity.findViewById(R.id.btnAction1));
		assertEquals(Activity_Scribble_Entry.class.getName(), Screens.nextStarted(tipScreen.activity).intent.getComponent().getClassName());
		assertTrue(tipScreen.activity.isFinishing());
		Screens.close(tipScreen);
		Screens.close(list);

		// Shown once: the list, opened again while still empty, keeps the tip inline only.
		try (Cursor c = ActivityEx.Db.rawQuery("SELECT ALERTON FROM usage_alerts WHERE SRC=1 AND SECTION=1", null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(0).length() > 0);
		}
		list = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Scribbles.class), null, -1);
		assertNull(Screens.nextStarted(list.activity));
		assertEquals(View.VISIBLE, list.activity.findViewById(R.id.wvMessage).getVisibility());
	}

	@Test
	public void aGuidanceWrittenInTheAuthoringListIsSavedAndListed() throws Exception {
		// Nothing in this code opens the guidance list (an authoring tool): opened directly.
		Screens.Screen list = Screens.open(new Intent(RuntimeEnvironment.getApplication(), Activity_GuidanceList.class), null, -1);
		assertEquals(View.VISIBLE, list.activity.findViewById(R.id.tvNoRecords).getVisibility());
		shadowOf(list.activity).clickMenuItem(R.id.action_add);
		ShadowActivity.IntentForResult next = Screens.nextStarted(list.activity);
		assertEquals(Activity_GuidanceEntry.class.getName(), next.intent.getComponent().getClassName());
		Screens.Screen entry = Screens.open(next.intent, list, next.requestCode);

		((TextView) entry.activity.findViewById(R.id.edTitle)).setText("Add your first to-do");
		((TextView) entry.activity.findViewById(R.id.edDescription)).setText("Tap + on the to-do list.");
		// Without a module the entry asks for one.
		shadowOf(entry.activity).clickMenuItem(R.id.action_save);
		assertFalse(entry.activity.isFinishing());
		AlertDialog modules = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(modules).clickOnItem(0);
		Screens.settle();
		shadowOf(entry.activity).clickMenuItem(R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		Screens.close(entry);

		RecyclerView items = list.activity.findViewById(R.id.rvItems);
		assertEquals(1, items.getAdapter().getItemCount());
		items.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		items.layout(0, 0, 720, 2000);
		assertEquals("Add your first to-do", ((TextView) items.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
	}
}
