package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import main.java.com.selvavia._new_ui._help_guidance.Activity_GuidanceEntry;
import main.java.com.selvavia._new_ui._help_guidance.Activity_GuidanceList;
import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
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

/** Help pages from a module tile and a screen's help icon, and the usage tip that leads to an entry screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndUsageTipsTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void aModuleTilesHelpButtonShowsThatModulesHelpPage() throws Exception {
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.homeTab(home, 1);
		View tile = Screens.item(home.activity.findViewById(R.id.rvModules), R.id.icon1, Lang.getString(home.activity, R.string.label_module_scribbles));
		View help = tile.findViewById(R.id.help1);
		assertEquals(View.VISIBLE, help.getVisibility());
		Screens.click(help);

		Screens.Screen popup = Screens.openNext(home, Activity_Help_Popup.class);
		String page = "file:///android_asset/help/en/scribbles.htm";
		assertEquals(page, popup.intent.getStringExtra("fileName"));
		WebView content = popup.activity.findViewById(R.id.wvContent);
		assertEquals(page, shadowOf(content).getLastLoadedUrl());
		// A page that fails to load shows the help error instead.
		shadowOf(content).getWebViewClient().onReceivedError(content, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", page);
		assertEquals(Lang.getString(popup.activity, R.string.msg_help_error), shadowOf(content).getLastLoadData().data);
		Screens.click(popup.activity.findViewById(R.id.imgBtnClose));
		assertTrue(popup.activity.isFinishing());
	}

	@Test
	public void aScreensHelpIconAndTheFullHelpFollowTheScreenAndTheLanguage() throws Exception {
		// The scribbles screen adds a help icon to its menu that opens its own context page.
		Screens.Screen list = Screens.open(Screens.intent(Activity_Scribbles.class));
		Menu menu = new RoboMenu(list.activity);
		list.activity.onCreateOptionsMenu(menu);
		list.activity.onPrepareOptionsMenu(menu);
		assertNotNull("no help icon", menu.findItem(-1111));
		list.activity.onOptionsItemSelected(menu.findItem(-1111));
		assertEquals("file:///android_asset/help/en/_context_scribbles.html", Screens.next(list, Activity_Help_Popup.class).intent.getStringExtra("fileName"));

		// The full help opens its index, or a module's page, in the chosen language.
		Pref.init(list.activity).setString("LANG", "es");
		Screens.Screen full = Screens.open(Screens.intent(Activity_Help.class), list, -1);
		assertEquals("file:///android_asset/help/es/home.htm", shadowOf((WebView) full.activity.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		Screens.close(full);
		full = Screens.open(Screens.intent(Activity_Help.class).putExtra("page_id", 110), list, -1);
		assertEquals("file:///android_asset/help/es/medication_schedule.html", shadowOf((WebView) full.activity.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		Screens.close(full);
		// A page id without help closes the help at once.
		full = Screens.open(Screens.intent(Activity_Help.class).putExtra("page_id", 2001), list, -1);
		assertTrue(full.activity.isFinishing());
	}

	@Test
	public void anEmptyModuleShowsItsShippedUsageTipOnceAcrossStartsAndItsActionsOpenTheEntryScreen() throws Exception {
		Screens.freshApp().execSQL("DELETE FROM scribble");
		Screens.Screen list = Screens.open(Screens.intent(Activity_Scribbles.class));
		Screens.Screen tip = Screens.openNext(list, Activity_Notifications.class);
		assertEquals("Jot it down", ((TextView) tip.activity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Try now", ((TextView) tip.activity.findViewById(R.id.btnAction1)).getText().toString());
		assertEquals(View.GONE, tip.activity.findViewById(R.id.btnAction2).getVisibility());
		Screens.click(tip.activity.findViewById(R.id.btnAction1));
		Screens.next(tip, Activity_Scribble_Entry.class);
		assertTrue(tip.activity.isFinishing());
		Screens.close(tip);
		Screens.close(list);
		assertFalse(Screens.text(ActivityEx.Db, "SELECT ALERTON FROM usage_alerts WHERE SRC=1 AND SECTION=1").isEmpty());

		// The next start syncs the tips from the shipped file again but keeps their state: the
		// full-screen tip is not shown again, the short one stays in the empty list and its link
		// opens the entry screen too.
		Screens.reset();
		list = Screens.open(Screens.intent(Activity_Scribbles.class));
		assertNull(Screens.nextStarted(list.activity));
		WebView message = list.activity.findViewById(R.id.wvMessage);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("Write your first scribble"));
		((UsageNotifications.WebView_Interface) shadowOf(message).getJavascriptInterface("Android")).tryNow();
		Screens.next(list, Activity_Scribble_Entry.class);
	}

	@Test
	public void aGuidanceWrittenInTheAuthoringListIsSavedAndListed() throws Exception {
		// The list starts without the shipped guidances the first open of the database copies in.
		Screens.freshApp();
		DatabaseHandler_Helps helps = new DatabaseHandler_Helps(Screens.app());
		helps.execute("DELETE FROM guidances");
		helps.close();
		// Nothing in this code opens the guidance list (an authoring tool): opened directly.
		Screens.Screen list = Screens.open(Screens.intent(Activity_GuidanceList.class));
		assertEquals(View.VISIBLE, list.activity.findViewById(R.id.tvNoRecords).getVisibility());
		Screens.menu(list, R.id.action_add);
		Screens.Screen entry = Screens.openNext(list, Activity_GuidanceEntry.class);

		Screens.type(entry, R.id.edTitle, "Add your first to-do");
		Screens.type(entry, R.id.edDescription, "Tap + on the to-do list.");
		// Without a module the entry asks for one.
		Screens.menu(entry, R.id.action_save);
		assertFalse(entry.activity.isFinishing());
		shadowOf((AlertDialog) Screens.shownDialog(entry.activity)).clickOnItem(0);
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		Screens.close(entry);

		RecyclerView items = list.activity.findViewById(R.id.rvItems);
		assertEquals(1, items.getAdapter().getItemCount());
		assertEquals("Add your first to-do", ((TextView) Screens.laidOut(items).getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
	}
}
