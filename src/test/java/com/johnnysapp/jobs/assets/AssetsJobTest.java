package com.johnnysapp.jobs.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.java.com.selvavia._new_ui._help_guidance.Activity_GuidanceList;
import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
import main.java.com.selvavia._new_ui.activities.Activity_ChooseLanguage;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.activities.Activity_Help_Popup;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.license.Activity_PrivacyPolicy;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_MotherhoodItem_Edit;
import main.java.com.selvavia._new_ui.module_search.Activity_Search;

/**
 * The files the app ships in its assets, each through the job it serves: the privacy-policy and
 * help pages in every language, the help search index, the guidance database and the mothers'
 * template projects and milestones. (The usage tips, the web links page and the alarm animation
 * are checked with their jobs: HelpAndUsageTipsTest, MothersJobsTest, QuickRemindersJobTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsJobTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/** The bundled file a file:///android_asset/ address names; fails when the app does not ship it. */
	private static String asset(String url) throws Exception {
		assertTrue(url, url.startsWith("file:///android_asset/"));
		try (InputStream in = Screens.app().getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String loaded(Screens.Screen screen, int webView) {
		return shadowOf((WebView) screen.activity.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void theFirstRunShowsTheBundledPolicyAndEachLanguageHasItsPolicyAndHelp() throws Exception {
		Screens.Screen begin = Screens.open(Screens.launcherIntent());
		Screens.Screen policy = Screens.openNext(begin, Activity_PrivacyPolicy.class);
		// Offline, the gate shows the policy the app ships.
		assertEquals("file:///android_asset/privacy_policy/en/privacy_policy.html", loaded(policy, R.id.wvPrivacyPolicy));
		assertTrue(asset(loaded(policy, R.id.wvPrivacyPolicy)).contains("<h1>Privacy policy</h1>"));
		Screens.answerGate(policy.activity);
		Screens.close(policy);
		Screens.Screen consent = Screens.openNext(begin, Activity_PrivacyPolicy.class);
		assertTrue(asset(loaded(consent, R.id.wvDataCollection)).contains("how many entries each module holds"));
		Screens.close(consent);

		// Every language the chooser offers has the policy, the data-collection page and the help
		// pages, with each page the help index links to.
		Screens.Screen chooser = Screens.open(Screens.intent(Activity_ChooseLanguage.class));
		RecyclerView languages = chooser.activity.findViewById(R.id.languageView);
		Set<String> chosen = new HashSet<>();
		for (int row = 0; row < languages.getAdapter().getItemCount(); row++) {
			Screens.click(Screens.laidOut(languages).getChildAt(row));
			chooser.activity.onBackPressed();
			String lang = Pref.init(Screens.app()).getString("LANG", "");
			assertTrue(lang, chosen.add(lang));
			asset("file:///android_asset/privacy_policy/" + lang + "/privacy_policy.html");
			asset("file:///android_asset/privacy_policy/" + lang + "/privacy_policy_data_collection.html");

			Activity_Help.startHelp(chooser.activity, 20);
			String page = Screens.nextStarted(chooser.activity).intent.getStringExtra("fileName");
			assertEquals("file:///android_asset/help/" + lang + "/scribbles.htm", page);
			String folder = page.substring(0, page.lastIndexOf('/') + 1);
			Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(asset(folder + "home.htm"));
			int links = 0;
			for (; link.find(); links++) asset(folder + link.group(1));
			assertTrue(lang, links > 0);
		}
	}

	@Test
	public void theHelpIndexMadeAtStartLetsTheSearchOpenAModulesHelpPage() throws Exception {
		// The app's start indexes the help pages (behind it the licence gate stops, as it does today).
		Screens.open(Screens.launcherIntent());
		assertEquals(17, Screens.count(db, "SELECT COUNT(*) FROM help_indexed WHERE HELP_TEXT<>''"));

		Screens.Screen search = Screens.open(Screens.intent(Activity_Search.class).putExtra("searchString", "prescription"));
		View help = helpTile(search);
		assertEquals("1", ((TextView) help.findViewById(R.id.tvItemCount)).getText().toString());
		Screens.click(help.findViewById(R.id.btnAction));
		ShadowActivity.IntentForResult page = Screens.next(search, Activity_Help_Popup.class);
		assertEquals("file:///android_asset/help/en/medication_schedule.html", page.intent.getStringExtra("fileName"));
		assertTrue(asset(page.intent.getStringExtra("fileName")).contains("reminders for every dose"));
		Screens.close(search);

		// A word in several pages lists them by title first.
		search = Screens.open(Screens.intent(Activity_Search.class).putExtra("searchString", "fingerprint"));
		Screens.click(helpTile(search).findViewById(R.id.btnAction));
		AlertDialog choose = (AlertDialog) Screens.shownDialog(search.activity);
		assertEquals("Diary\nSettings\nMemoCards\n", Screens.rows(choose.getListView()).replace(" \n", "\n"));
		shadowOf(choose).clickOnItem(2);
		assertEquals("file:///android_asset/help/en/memocard.html", Screens.nextStarted(search.activity).intent.getStringExtra("fileName"));
	}

	/** The Help tile of the search grid, once its search is done. */
	private static View helpTile(Screens.Screen search) {
		RecyclerView grid = search.activity.findViewById(R.id.rvSearchResult);
		String label = Lang.getString(search.activity, R.string.label_help);
		int last = grid.getAdapter().getItemCount() - 1;
		View[] tile = new View[1];
		assertTrue("the help search did not finish", Screens.waitFor(() -> {
			grid.scrollToPosition(last);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(last);
			tile[0] = holder == null ? null : holder.itemView;
			return tile[0] != null && label.equals(((TextView) tile[0].findViewById(R.id.btnAction)).getText().toString())
					&& !((TextView) tile[0].findViewById(R.id.tvItemCount)).getText().toString().trim().isEmpty()
					&& tile[0].findViewById(R.id.pbProgress).getVisibility() == View.GONE;
		}));
		return tile[0];
	}

	@Test
	public void theGuidancesComeFromTheBundledDatabaseAndARestoreKeepsTheirProgress() throws Exception {
		Screens.Screen list = Screens.open(Screens.intent(Activity_GuidanceList.class));
		assertEquals(View.GONE, list.activity.findViewById(R.id.tvNoRecords).getVisibility());
		RecyclerView items = list.activity.findViewById(R.id.rvItems);
		assertEquals(9, items.getAdapter().getItemCount());
		assertTrue(Screens.rows(items).startsWith("Jot down your first scribble"));

		// Progress: the to-do guidance is the current one; the scribble and diary ones are done,
		// and a diary page is written since.
		DatabaseHandler_Helps helps = new DatabaseHandler_Helps(Screens.app());
		helps.execute("UPDATE guidances SET CURRENT_ITEM='T' WHERE TITLE='Plan your tasks'");
		helps.execute("UPDATE guidances SET LAST_ACTION='DONE' WHERE TITLE IN ('Jot down your first scribble','Start your diary')");
		helps.close();
		db.execSQL("INSERT INTO scribble(SCRIBBLE_TYPE,TITLE,MEMO) VALUES('D','Monday','A good day')");

		Screens.menu(list, R.id.action_restore_factory);
		Screens.click(((AlertDialog) Screens.shownDialog(list.activity)).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(list.activity.isFinishing());
		helps = new DatabaseHandler_Helps(Screens.app());
		assertEquals("T", Screens.text(helps.getReadableDatabase(), "SELECT CURRENT_ITEM FROM guidances WHERE TITLE='Plan your tasks'"));
		// A done guidance whose module is still empty is offered again; the diary's stays done.
		assertEquals("", Screens.text(helps.getReadableDatabase(), "SELECT LAST_ACTION FROM guidances WHERE TITLE='Jot down your first scribble'"));
		assertEquals("DONE", Screens.text(helps.getReadableDatabase(), "SELECT LAST_ACTION FROM guidances WHERE TITLE='Start your diary'"));
		helps.close();
	}

	@Test
	public void aMaternityIsLaidOutFromTheBundledTemplatesWhichKeepTheUsersChanges() throws Exception {
		Screens.Screen motherhood = Screens.open(Screens.intent(Activity_Motherhood.class));
		Screens.click(motherhood.activity.findViewById(R.id.btnAddMaternity));
		Screens.Screen edit = Screens.openNext(motherhood, Activity_MotherhoodItem_Edit.class);
		Date lmp = DateUtils.getDate(DateUtils.getDateStr(DateUtils.getDateTime(-7 * 7, "D")));
		Screens.type(edit, R.id.edLMD, DateUtils.getLocalDate(lmp));
		Screens.menu(edit, R.id.action_save);
		assertTrue(edit.activity.isFinishing());
		Screens.close(edit);

		assertEquals("Pregnancy care", Screens.text(db, "SELECT PROJECT_NAME FROM projects WHERE PID=1"));
		assertEquals("Completed", status("Last menstrual period"));
		// Seven weeks in: the confirmation visit is due now, the scans, tests and vaccine come later,
		// each with a reminder before it; the delivery is at 40 weeks.
		assertEquals("Active", status("Pregnancy confirmation visit"));
		assertEquals("Idle", status("Dating scan"));
		assertEquals(7, Screens.count(db, "SELECT COUNT(*) FROM project_schedule WHERE SCHEDULE_STATUS='Idle'"));
		assertEquals(DateUtils.getDateStr(DateUtils.addDateTime(lmp, 280, "D")),
				Screens.text(db, "SELECT DATE(START_DATE) FROM project_schedule WHERE EVENT_NAME='Delivery'"));
		assertEquals(8, Screens.count(db, "SELECT COUNT(*) FROM project_schedule_reminders WHERE ALERT_WHAT='ALERT_BEFORE'"));

		// The templates are seeded only into empty tables: a changed template stays at the next start.
		db.execSQL("UPDATE template_projects SET PROJECT_NAME='My pregnancy' WHERE ID=1");
		db.execSQL("DELETE FROM template_milestone_points");
		DatabaseMM.updateComplete = false;
		DatabaseMM.initDb(db);
		assertEquals("My pregnancy", Screens.text(db, "SELECT PROJECT_NAME FROM template_projects WHERE ID=1"));
		assertEquals(6, Screens.count(db, "SELECT COUNT(*) FROM template_milestone_points"));
	}

	private String status(String event) {
		return Screens.text(db, "SELECT SCHEDULE_STATUS FROM project_schedule WHERE EVENT_NAME=?", event);
	}
}
