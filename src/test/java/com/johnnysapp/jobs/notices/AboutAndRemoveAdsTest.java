/*
 * Drives the About, expiry notice and remove-ads screens under Robolectric as a user would, and
 * checks what each shows and which screen or dialog follows. Each test starts from a home screen
 * opened fresh in setUp after Screens.reset(). The helpers tapDrawer, drawerTitle, dialogMessage
 * and shareAndReturn either act on that home screen or on the screen opened from it, or read from
 * them. Update checks run from the About button, first offline and then online, and also directly
 * through UpdaterHelper with hand-built JSON answers. The remove-ads test adds rows to the shared
 * database ActivityEx.Db and overwrites the stored share count to reach the unlock.
 */
package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import main.java.com.selvavia._new_ui.activities.Activity_About;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.navigation_drawer.ExpandableListDataSource;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.license.Activity_ExpiryNotice;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;
import main.java.com.selvavia._new_ui.license.Activity_RemoveAds;
import main.java.com.selvavia._new_ui.license.UpdaterHelper;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

/** About (version, privacy policy, update check), the expiry notice's buttons, and remove ads / invite friends. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndRemoveAdsTest {

	/**
	 * Home screen opened before each test; drawer taps and later screens are opened with it as
	 * their parent.
	 */
	private Screens.Screen home;

	@Before
	public void setUp() throws Exception {
		// Runs before home is opened, so each test starts from what Screens.reset leaves rather
		// than from the previous test's screens.
		Screens.reset();
		home = Screens.open(Screens.intent(Activity_Home.class));
	}

	/** Taps the drawer entry with this id, as a user does. */
	private static void tapDrawer(Screens.Screen screen, int id) {
		ExpandableListView list = screen.activity.findViewById(R.id.navList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Groups are matched by their GroupMenu id rather than their position, and the first group
		// with that id is tapped.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (((ExpandableListDataSource.GroupMenu) adapter.getGroup(g)).id == id) {
				// performItemClick takes a flat list position, so the group index is packed first
				// and then converted to a flat position.
				int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
				// A new, unattached View is passed as the clicked row; the adapter's group id goes
				// with the click.
				list.performItemClick(new View(screen.activity), flat, adapter.getGroupId(g));
				// Settles pending work so the caller can read whatever the click started.
				Screens.settle();
				return;
			}
		}
		// An id that no group has fails the test here instead of quietly tapping nothing.
		throw new AssertionError("no drawer entry " + id);
	}

	private static String drawerTitle(Screens.Screen screen, int id) {
		ExpandableListAdapter adapter = ((ExpandableListView) screen.activity.findViewById(R.id.navList)).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (((ExpandableListDataSource.GroupMenu) adapter.getGroup(g)).id == id)
				return ((ExpandableListDataSource.GroupMenu) adapter.getGroup(g)).title;
		// Returns null when no group has the id, so the caller's assertEquals fails and shows the
		// expected title.
		return null;
	}

	private static String dialogMessage() {
		// Only the most recent dialog is read, so callers must check right after the step that
		// shows it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		assertTrue(dialog.isShowing());
		// String.valueOf turns the CharSequence message into text, giving "null" when the dialog
		// has no message.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void aboutFromTheDrawerShowsTheVersionAndOpensThePolicyAndTheUpdateCheck() throws Exception {
		tapDrawer(home, Modules.ABOUT);
		Screens.Screen about = Screens.openNext(home, Activity_About.class);

		String app = Lang.getString(about.activity, R.string.app_name);
		// The title is the localized app name followed by " v1.0(1)".
		assertEquals(app + " v1.0(1)", ((TextView) about.activity.findViewById(R.id.tvNameVersion)).getText().toString());

		Screens.click(about.activity.findViewById(R.id.btnPrivacyPolicy));
		ShadowActivity.IntentForResult next = Screens.next(about, Activity_PrivacyPolicy.class);
		// The policy is opened in privacy-policy view mode, for a result with request code 11000.
		assertEquals(Activity_PrivacyPolicy._VIEW_MODE_PP, next.intent.getStringExtra(Activity_PrivacyPolicy._VIEW_MODE));
		assertEquals(11000, next.requestCode);
		// Accepted at the first start, the policy is shown to read (the local page, offline) and Back closes it.
		new Settings(about.activity, ActivityEx.Db).setSettingBoolean("P_PRIVACY_ACCEPTED", true);
		Screens.Screen policy = Screens.open(next, about);
		// Once the policy is accepted, the accept row is hidden.
		assertEquals(View.GONE, policy.activity.findViewById(R.id.llAccept).getVisibility());
		assertEquals("file:///android_asset/privacy_policy/en/privacy_policy.html", shadowOf((WebView) policy.activity.findViewById(R.id.wvPrivacyPolicy)).getLastLoadedUrl());
		policy.activity.onBackPressed();
		assertTrue(policy.activity.isFinishing());
		Screens.close(policy);

		// Offline, the update check says so instead of asking the update server.
		Screens.click(about.activity.findViewById(R.id.btnUpdate));
		assertEquals(Lang.getString(about.activity, R.string.msg_update_no_connection), dialogMessage());

		// Online, it reads the update server's manifest (stubs/server) and offers the newer version;
		// the download is kept, but as it is no package signed like this app, never installed.
		Screens.online();
		Screens.click(about.activity.findViewById(R.id.btnUpdate));
		// The answer arrives asynchronously, so the test polls until the latest dialog offers the
		// update.
		assertTrue(Screens.waitFor(() -> dialogMessage().startsWith("New Update Available")));
		// The 22-byte size is shown with two decimals as "22.00 bytes".
		assertEquals("New Update Available. Download now (22.00 bytes)?", dialogMessage());
		// Accepting the offer starts the download.
		Screens.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		File apk = new File(about.activity.getExternalCacheDir(), "app.apk");
		// Polls until the downloaded file holds all 22 bytes.
		assertTrue(Screens.waitFor(() -> apk.length() == 22));
		// Nothing is started after the download, so no installer screen opens.
		assertNull(Screens.nextStarted(about.activity));
	}

	@Test
	public void theUpdateServersAnswerTellsANewerAndAnImportantVersion() throws Exception {
		Activity activity = home.activity;
		JSONObject same = new JSONObject().put("versionCode", 344).put("size", 1536).put("url", "https://host.example/app.apk");
		// A versionCode of 344 is answered as "no updates"; the true flag makes the result show as
		// a dialog.
		UpdaterHelper.readObjectAndUpdate(activity, same, true);
		Screens.settle();
		// The message template's {appname} placeholder is filled with the app name.
		assertEquals(Lang.getString(activity, R.string.msg_update_no_updates).replace("{appname}", Lang.getString(activity, R.string.app_name)), dialogMessage());

		JSONObject newer = new JSONObject().put("versionCode", 345).put("size", 1536).put("url", "https://host.example/app.apk");
		UpdaterHelper.readObjectAndUpdate(activity, newer, true);
		Screens.settle();
		// 1536 bytes / 1024 = 1.5, shown as "1.50 KB".
		assertEquals("New Update Available. Download now (1.50 KB)?", dialogMessage());

		// Setting "important" to the offered versionCode changes only the wording, from "New" to
		// "Important".
		newer.put("important", 345);
		UpdaterHelper.readObjectAndUpdate(activity, newer, true);
		Screens.settle();
		assertEquals("Important Update Available. Download now (1.50 KB)?", dialogMessage());
	}

	@Test
	public void theExpiryNoticeOffersTheStoreAndCloseButNoContinue() throws Exception {
		// The notice is opened from home for a result with request code 22222, so closing it sets
		// a result code.
		Screens.Screen notice = Screens.open(Screens.intent(Activity_ExpiryNotice.class), home, 22222);
		assertEquals(View.GONE, notice.activity.findViewById(R.id.btnContinue).getVisibility());

		Screens.click(notice.activity.findViewById(R.id.btnUpdate));
		Intent store = Screens.nextStarted(notice.activity).intent;
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link names this app's own package.
		assertEquals("market://details?id=" + notice.activity.getPackageName(), store.getDataString());

		Screens.click(notice.activity.findViewById(R.id.btnClose));
		assertTrue(notice.activity.isFinishing());
		// Close finishes the notice with RESULT_CANCELED rather than OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(notice.activity).getResultCode());
	}

	@Test
	public void removeAdsCountsOnlyLongSharesOfAUserWithEnoughRecords() throws Exception {
		// Before the unlock, the drawer entry carries the remove-ads label.
		assertEquals(Lang.getString(home.activity, R.string.label_remove_ads), drawerTitle(home, Modules.REMOVE_ADS));
		tapDrawer(home, Modules.REMOVE_ADS);
		Screens.Screen ads = Screens.openNext(home, Activity_RemoveAds.class);
		TextView remaining = ads.activity.findViewById(R.id.tvReminingInvites);
		// There are 15 invites before any share. One counted share leaves 14, and a share made
		// when 14 are counted unlocks, so the number remaining is 15 minus the counted shares.
		assertEquals("Invites Remaining: 15", remaining.getText().toString());
		assertTrue(((TextView) ads.activity.findViewById(R.id.tvInviteGeneralMessageInfo)).getText().toString().contains("You have 0 records from 0 modules"));

		// A user with too few records: a long share counts nothing.
		shareAndReturn(ads, 11000);
		// Only one long share was made and nothing was counted, so the remaining count is
		// unchanged.
		assertEquals("Invites Remaining: 15", remaining.getText().toString());
		Screens.close(ads);

		// Ten records in two modules: a short share still counts nothing, a long one counts.
		for (int i = 0; i < 5; i++) {
			// Five assets and five transactions give the ten records in two modules.
			ActivityEx.Db.execSQL("INSERT INTO assets(ASSET_NAME) VALUES(?)", new Object[]{"asset " + i});
			ActivityEx.Db.execSQL("INSERT INTO transactions(TRN_NAME) VALUES(?)", new Object[]{"log " + i});
		}
		// A new screen is opened after the inserts so it reads the ten rows; -1 passes no request
		// code.
		ads = Screens.open(new Intent(home.activity, Activity_RemoveAds.class), home, -1);
		remaining = ads.activity.findViewById(R.id.tvReminingInvites);
		// A 2000 ms share counts nothing and an 11000 ms share counts, so the threshold lies
		// between these two times.
		shareAndReturn(ads, 2000);
		assertEquals("Invites Remaining: 15", remaining.getText().toString());
		shareAndReturn(ads, 11000);
		assertEquals("Invites Remaining: 14", remaining.getText().toString());

		// The last invite unlocks: no more ads, and the drawer entry becomes "Invite friends".
		new Settings(ads.activity, ActivityEx.Db).setSetting(Activity_RemoveAds.AD_SHARE_COUNT, "14");
		// Interstitial ads are still on just before the unlocking share.
		assertTrue(StaticFxs.hasInterstitialAds(ads.activity));
		shareAndReturn(ads, 11000);
		assertTrue(remaining.getText().toString().startsWith("Congratulations!"));
		assertFalse(StaticFxs.hasInterstitialAds(ads.activity));
		Screens.close(ads);
		// A fresh home screen is opened so its drawer is read after the unlock.
		Screens.Screen again = Screens.open(Screens.intent(Activity_Home.class));
		assertEquals(Lang.getString(again.activity, R.string.label_invite_friends), drawerTitle(again, Modules.REMOVE_ADS));
	}

	/** Taps Invite, stays in the share sheet for the given time, and comes back. */
	private static void shareAndReturn(Screens.Screen ads, long millis) {
		Screens.click(ads.activity.findViewById(R.id.btnInviteForFullScreen));
		ShadowActivity.IntentForResult share = Screens.nextStarted(ads.activity);
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		// The share sheet is started for a result with request code 1234, and that result brings
		// the test back here.
		assertEquals(1234, share.requestCode);
		assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).contains("download"));
		// The screen times the share sheet with the wall clock: move its start back instead of waiting.
		try {
			// The start time is a private field, so it is read and written through reflection, and
			// setAccessible is needed to do so.
			Field start = Activity_RemoveAds.class.getDeclaredField("SHARE_START_TIME");
			start.setAccessible(true);
			// Subtracting millis makes the time measured on return at least millis without the
			// test sleeping.
			start.setLong(ads.activity, start.getLong(ads.activity) - millis);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Delivers RESULT_OK for the share intent, as if the share sheet had closed.
		shadowOf(ads.activity).receiveResult(share.intent, Activity.RESULT_OK, null);
		// Settles so the remaining-invites label is updated before the caller checks it.
		Screens.settle();
	}
}
