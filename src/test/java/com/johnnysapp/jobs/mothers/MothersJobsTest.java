/*
 * Robolectric tests for the mothers' screens, each opened straight from its own intent rather than
 * through home. Each test seeds template rows or model records in the app database. It then works
 * through the screens and checks both the shown rows and what is written to the projects,
 * schedule, reminders, milestones, members, lullabies and period tables. setUp starts from a fresh
 * database with the six template tables emptied, so a test sees only its own templates. The shown
 * helpers flatten a list's visible texts into one line per row, so whole lists can be compared as
 * strings. The other helpers seed templates, members and cycles through the same model classes the
 * screens use (Members, Periods), and bind the lullaby download service as a device would.
 */
package com.johnnysapp.jobs.mothers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.daimajia.slider.library.SliderLayout;
import com.johnnysapp.start.Screens;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.selvavia.musicplayer.Activity_MusicPlayer;
import com.selvavia.musicplayer.PlayerNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.Activity_Lullabies;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.Activity_LullabyEntry;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.DownloadNotificationService;
import main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes.Lullaby;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Fragment_Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes.Members;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.Activity_MilestoneView;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.Activity_Milestones;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.Activity_MotherhoodItem_Edit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;
import main.java.com.selvavia._new_ui.module_mothersapp.module_mothers_world.Activity_MothersWorld;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Activity_PeriodEntry;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Activity_PeriodWizard;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Activity_Periods;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.Activity_PeriodsOutput;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;
import main.java.com.selvavia._new_ui.module_mothersapp.module_projects.Activity_Projects;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * The mothers' modules: the Mothers world hub, motherhood projects and milestones with
 * their schedules and reminders, the family members list, lullabies and the period tracker. They
 * belong to the mothers' build, so each screen is opened directly, as its caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MothersJobsTest {

	/**
	 * The database from Screens.freshApp, shared by the seed helpers and the SQL checks of one
	 * test.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		// Folder paths under DirHelper are created before any test writes pages, media or songs
		// into them.
		DirHelper.createSubDirs(Screens.app());
		// The templates the app seeds from its projects.db asset give way to each test's own.
		for (String table : new String[]{"template_projects", "template_project_schedule", "template_milestones",
				"template_milestone_items", "template_milestone_item_types", "template_milestone_points"})
			db.delete(table, null, null);
	}

	// ---------------------------------------------------------------- Mothers world

	@Test
	public void mothersWorldTilesOpenTheMotherModulesAndItsLinksOpenInTheBrowser() throws Exception {
		Screens.online();
		Screens.Screen world = Screens.open(Screens.intent(Activity_MothersWorld.class));
		RecyclerView tiles = world.activity.findViewById(R.id.rvModules);
		// The four tiles in order: Motherhood, My log, Lullabies and Periods.
		assertEquals("Motherhood\nMy log\nLullabies\nPeriods\n", shown(tiles));

		// Tile 0 starts the Motherhood screen and tile 3 the Periods screen.
		Screens.click(tiles.getChildAt(0));
		Screens.started(world, Activity_Motherhood.class);
		Screens.click(tiles.getChildAt(3));
		Screens.started(world, Activity_Periods.class);

		// The page is shown from the temp folder, seeded from the one the app ships, then replaced by
		// the server's latest (stubs/server); a link in it goes to the browser.
		WebView links = world.activity.findViewById(R.id.wvWebLinks);
		File page = new File(DirHelper.DIR_TEMP, "weblinks.html");
		// The page file is polled until it holds the server's text, since it is replaced after the
		// screen has opened.
		assertTrue(Screens.waitFor(() -> read(page).contains("Newborn care")));
		// The WebView loads the local file, not a remote URL.
		assertEquals("file:///" + page.getPath(), shadowOf(links).getLastLoadedUrl());
		assertTrue(new File(DirHelper.DIR_TEMP, "style.css").length() > 0);
		// Returning true means the app handles the link itself, by starting the browser intent
		// checked next.
		assertTrue(shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, "http://link.example/a"));
		ShadowActivity.IntentForResult browser = Screens.nextStarted(world.activity);
		assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
		assertEquals("http://link.example/a", browser.intent.getDataString());
	}

	// ---------------------------------------------------------------- Motherhood

	@Test
	public void aMaternityStartedFromMotherhoodLaysOutItsScheduleAndReminders() throws Exception {
		// A 280-day template with a chain of events: Last period on day 0, Blood test 10 days
		// after it and lasting 3, Iron tablets 40 days after the blood test, First scan 60 days
		// after Last period, lasting 7, with an alert 2 days before.
		seedTemplateProject(1, "Pregnancy care", 280);
		int lastPeriod = seedTemplateEvent(1, 0, "Last period", 0, 0, 0);
		int bloodTest = seedTemplateEvent(1, lastPeriod, "Blood test", 10, 3, 0);
		seedTemplateEvent(1, bloodTest, "Iron tablets", 40, 0, 0);
		seedTemplateEvent(1, lastPeriod, "First scan", 60, 7, 2);

		Screens.Screen motherhood = Screens.open(Screens.intent(Activity_Motherhood.class));
		Screens.click(motherhood.activity.findViewById(R.id.btnAddMaternity));
		Screens.Screen edit = Screens.openNext(motherhood, Activity_MotherhoodItem_Edit.class);
		// The round trip through the date string drops the time of day, so the date strings
		// computed from lmd match the stored dates.
		Date lmd = DateUtils.getDate(DateUtils.getDateStr(DateUtils.getDateTime(-30, "D")));
		Screens.type(edit, R.id.edLMD, DateUtils.getLocalDate(lmd));
		Screens.type(edit, R.id.edDescription, "First baby");
		// Saving starts the maternity project from the template.
		Screens.menu(edit, R.id.action_save);
		assertTrue(edit.activity.isFinishing());
		// Screens.count returns the first column as an int, so this reads the new project's ID;
		// PID 1 is the template and MID 0 means no member.
		int projectID = Screens.count(db, "SELECT ID FROM projects WHERE PID=1 AND MID=0 AND START_DATE=? AND DESCRIPTION='First baby'", DateUtils.getDateStr(lmd));

		// The first event is done at once; an event already past is left without reminders and the
		// chain moves on from its end; events to come wait, with a reminder ALERT_BEFORE days ahead.
		assertEquals("Completed", status(projectID, "Last period"));
		// Completing Last period also writes one PRIT transaction for it.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM transactions WHERE PTYPE='PRIT' AND TRN_NAME='Last period'"));
		// Blood test runs from day 10 to day 13 after the last period, which is 30 days back, so
		// it is already over: NoData and no reminders.
		assertEquals("NoData", status(projectID, "Blood test"));
		assertEquals(day(lmd, 10), Screens.text(db, "SELECT DATE(START_DATE) FROM project_schedule WHERE EVENT_NAME='Blood test'"));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM project_schedule_reminders WHERE SID=(SELECT ID FROM project_schedule WHERE EVENT_NAME='Blood test')"));
		assertEquals("Idle", status(projectID, "Iron tablets"));
		// Iron tablets starts from the blood test's end, not its start: 10 + 3 + 40 = day 53,
		// which is 23 days ahead.
		assertEquals(day(lmd, 10 + 3 + 40), Screens.text(db, "SELECT DATE(START_DATE) FROM project_schedule WHERE EVENT_NAME='Iron tablets'"));
		assertEquals("Idle", status(projectID, "First scan"));
		// First scan ends on day 60 + 7 = 67.
		assertEquals(day(lmd, 60 + 7), Screens.text(db, "SELECT DATE(END_DATE) FROM project_schedule WHERE EVENT_NAME='First scan'"));
		// Its ALERT_BEFORE reminder falls 2 days before its start, on day 58.
		assertEquals(day(lmd, 60 - 2), Screens.text(db, "SELECT DATE(R.REMIND_ON) FROM reminders R JOIN project_schedule_reminders SR ON SR.ID=R.PID AND R.TYPE='P' "
				+ "WHERE SR.ALERT_WHAT='ALERT_BEFORE' AND SR.SID=(SELECT ID FROM project_schedule WHERE EVENT_NAME='First scan')"));

		Screens.close(edit);
		ListView list = motherhood.activity.findViewById(R.id.lvItems);
		assertTrue(shown(list), shown(list).contains("Pregnancy care"));
		// The tap opens Activity_Projects with the project ID, and its timeline shows each event
		// as "name | status".
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.settle();
		Screens.Screen project = Screens.openNext(motherhood, Activity_Projects.class);
		assertEquals(projectID, project.intent.getIntExtra("ID", 0));
		String timeline = shown((RecyclerView) project.activity.findViewById(R.id.rvTimeLine));
		assertTrue(timeline, timeline.contains("First scan | Idle"));
		assertTrue(timeline, timeline.contains("Blood test | NoData"));
		Screens.close(project);

		// Deleting the maternity takes its schedule and reminders with it.
		Screens.click(list.getChildAt(0).findViewById(R.id.imgDelete));
		Screens.answer(motherhood, AlertDialog.BUTTON_POSITIVE);
		for (String table : new String[]{"projects", "project_schedule", "project_schedule_reminders"})
			assertEquals(table, 0, Screens.count(db, "SELECT COUNT(*) FROM " + table));
		// Only reminders of type P belong to projects, so these must all be gone.
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='P'"));
		assertEquals(View.VISIBLE, motherhood.activity.findViewById(R.id.tvNoRecords).getVisibility());
	}

	@Test
	public void aSubProjectStartedOnTheWayLeavesTheLaterEventsWithTheMaternity() {
		// Blood test runs from day 10 to 13, Urine test ends on day 12, and Urine result comes 60
		// days after Urine test.
		seedTemplateProject(1, "Pregnancy care", 280);
		int lastPeriod = seedTemplateEvent(1, 0, "Last period", 0, 0, 0);
		int bloodTest = seedTemplateEvent(1, lastPeriod, "Blood test", 10, 3, 0);
		int urineTest = seedTemplateEvent(1, lastPeriod, "Urine test", 12, 0, 0);
		seedTemplateEvent(1, urineTest, "Urine result", 60, 0, 0);
		// A diet plan starts with the blood test.
		seedTemplateProject(3, "Diet plan", 30);
		// Template 3 is tied to project 1's Blood test event, so it starts as a child of the
		// maternity.
		ContentValues parent = new ContentValues();
		parent.put("PARENT_PROJECT", 1);
		parent.put("PARENT_SCHEDULE", bloodTest);
		db.update("template_projects", parent, "ID=3", null);

		// Both tests are already past, so the chain moves on from each, the diet plan starting first.
		assertTrue(new Motherhood(Screens.app(), db).startMaternity(DateUtils.getDateStr(DateUtils.getDateTime(-30, "D")), ""));
		int projectID = Screens.count(db, "SELECT ID FROM projects WHERE PID=1");
		// The diet plan project is created with PARENT_PROJECT set to the maternity's own ID.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM projects WHERE PID=3 AND PARENT_PROJECT=?", String.valueOf(projectID)));
		// Urine test ended on day 12, before today (day 30), so it has NoData; Urine result, due
		// on day 72, stays Idle.
		assertEquals("NoData", status(projectID, "Urine test"));
		assertEquals("Idle", status(projectID, "Urine result"));
	}

	@Test
	public void aChildAddedInMotherhoodGetsBabyCareAndMilestonesAndADoneItemDropsOnlyItsOwnReminders() throws Exception {
		// Baby care lasts 730 days and the milestones 1000; a child born 20 days ago is within
		// both.
		seedChildTemplates();
		Screens.online();

		Screens.Screen motherhood = Screens.open(Screens.intent(Activity_Motherhood.class));
		Screens.click(motherhood.activity.findViewById(R.id.btnAddKids));
		Screens.Screen kid = Screens.openNext(motherhood, Activity_MemberEdit.class);
		Screens.type(kid, R.id.edName, "Ammu");
		Screens.type(kid, R.id.edDOB, DateUtils.getLocalDate(DateUtils.getDateTime(-20, "D")));
		Screens.menu(kid, R.id.action_save);
		Screens.close(kid);
		ListView list = motherhood.activity.findViewById(R.id.lvItems);
		// Each project or milestone is listed with the child's name appended, as "Baby care -
		// <name>" and "Growth - <name>".
		assertTrue(shown(list), shown(list).contains("Baby care - Ammu") && shown(list).contains("Growth - Ammu"));
		int vaccineReminders = Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='P'");
		// Birth is already past; the BCG vaccine is due on day 40 with a 1-day alert, giving the
		// single P reminder.
		assertEquals(1, vaccineReminders);

		// Row 1 is the milestones entry, which opens Activity_Milestones.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Screens.settle();
		Screens.Screen milestones = Screens.openNext(motherhood, Activity_Milestones.class);
		RecyclerView timeline = milestones.activity.findViewById(R.id.rvTimeLine);
		String items = shown(timeline);
		// Lifts head was due 1 day after birth and is long past; Smiles, due 2 months after birth,
		// is still ahead.
		assertTrue(items, items.contains("Lifts head | Not sure") && items.contains("Smiles | Not yet"));
		int smiles = Screens.count(db, "SELECT ID FROM milestone_items WHERE ITEM_NAME='Smiles'");
		// Smiles has a 3-day alert, so it holds one milestone reminder; Lifts head has an alert of
		// 0.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM milestone_reminders WHERE IID=?", String.valueOf(smiles)));

		Screens.tapRow(timeline, "Smiles");
		Screens.Screen item = Screens.openNext(milestones, Activity_MilestoneView.class);
		assertEquals(smiles, item.intent.getIntExtra("ID", 0));
		// Its contents come from the server (stubs/server, for the template's milestone 1, item 1):
		// a picture, fetched and kept when tapped.
		SliderLayout slider = item.activity.findViewById(R.id.slider);
		assertTrue(Screens.waitFor(() -> item.activity.findViewById(R.id.sliderContainer).getVisibility() == View.VISIBLE));
		// Storage permission is granted before the tap so the picture can be written under
		// DIR_MILESTONE.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		slider.getCurrentSlider().getView().performClick();
		File milestoneMedia = new File(DirHelper.DIR_MILESTONE);
		assertTrue(Screens.waitFor(() -> {
			File[] kept = milestoneMedia.listFiles((dir, name) -> name.endsWith("_smile.png"));
			// Exactly one file ending in "_smile.png", holding the 136 bytes the server returns.
			return kept.length == 1 && kept[0].length() == 136;
		}));
		// Marking the item done completes it, logs an MLIT transaction and removes its milestone
		// reminders.
		Screens.click(item.activity.findViewById(R.id.rbDone));
		assertEquals("Completed", Screens.text(db, "SELECT ITEM_STATUS FROM milestone_items WHERE ID=?", String.valueOf(smiles)));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM transactions WHERE PTYPE='MLIT' AND PID=? AND TRN_NAME='Smiles'", String.valueOf(smiles)));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM milestone_reminders WHERE IID=?", String.valueOf(smiles)));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='M'"));
		// The vaccine reminder of the baby-care project is untouched by the milestone change.
		assertEquals(vaccineReminders, Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='P'"));
		Screens.close(item);
		assertTrue(shown(timeline), shown(timeline).contains("Smiles | Done"));
	}

	@Test
	public void babyCareAndMilestonesStartOnlyWhileTheChildIsWithinTheirDuration() {
		seedChildTemplates();
		// 800 days is past baby care (730 days) but within the milestones (1000 days); 1100 days
		// is past both.
		int older = saveMember("Kannan", -800);
		int oldest = saveMember("Meera", -1100);

		// Baby care runs 730 days, the milestones 1000 days.
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM projects WHERE MID=?", String.valueOf(older)));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM milestones WHERE MEMBER_ID=? AND MILESTONE_NAME='Growth - Kannan'", String.valueOf(older)));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM projects WHERE MID=?", String.valueOf(oldest)));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM milestones WHERE MEMBER_ID=?", String.valueOf(oldest)));

		// A member saved again is not started twice; a new name is carried to the milestone.
		Members members = new Members(Screens.app(), db);
		// Reopening and saving the member must not start the milestones a second time.
		members.open(older);
		members.record.NAME = "Kannan K";
		members.save();
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM milestones WHERE MEMBER_ID=? AND MILESTONE_NAME='Growth - Kannan K'", String.valueOf(older)));
		// Still the template's two items, so no items were duplicated on the second save.
		assertEquals(2, Screens.count(db, "SELECT COUNT(*) FROM milestone_items"));
	}

	@Test
	public void theTemplateProjectListSavesTheProjectAndDeletesAnEvent() throws Exception {
		seedTemplateProject(1, "Pregnancy care", 280);
		int scan = seedTemplateEvent(1, 0, "First scan", 60, 0, 0);
		seedTemplateEvent(1, 0, "Blood test", 10, 0, 0);

		// The admin list of template projects, opened over template project 1.
		Screens.Screen list = Screens.open(Screens.intent(Activity_Projects_List.class));
		Screens.type(list, R.id.edProjectName, "Pregnancy");
		Screens.type(list, R.id.edDuration, "40");
		// That button adds one to the duration, so the typed 40 is saved as 41.
		Screens.click(list.activity.findViewById(R.id.btnDurationP));
		Screens.click(list.activity.findViewById(R.id.edDurationType));
		// Item 1 of the duration-type dialog is weeks, saved as 'W'.
		shadowOf((AlertDialog) Screens.shownDialog(list.activity)).clickOnItem(1);
		Screens.click(list.activity.findViewById(R.id.btnSave));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM template_projects WHERE ID=1 AND PROJECT_NAME='Pregnancy' AND PROJECT_DURATION=41 AND PROJECT_DURATION_TYPE='W' AND PROJECT_TYPE='M'"));

		RecyclerView events = list.activity.findViewById(R.id.rvSchedules);
		// Events are listed in insert order, not by EVENT_AFTER: the 60-day scan comes before the
		// 10-day test.
		assertEquals("First scan\nBlood test\n", shown(events));
		Screens.click(events.getChildAt(0).findViewById(R.id.imgDelete));
		Screens.answer(list, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM template_project_schedule WHERE ID=?", String.valueOf(scan)));
		assertEquals("Blood test\n", shown(events));
	}

	// ---------------------------------------------------------------- Family members

	@Test
	public void theFamilyListShowsMeFirstOpensAMemberAndDeletesOthersOnly() throws Exception {
		// Saved with no birth date, since the days argument is 0.
		int anu = saveMember("Anu", 0);

		Screens.Screen members = Screens.open(Screens.intent(Activity_Members.class));
		ListView list = members.activity.findViewById(R.id.lvItems);
		// The user's own entry "Me" is listed first.
		assertEquals("Me\nAnu\n", shown(list));
		// The first row's delete icon is hidden, so the user's own entry cannot be deleted.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgDelete).getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 0);
		Screens.Screen view = Screens.openNext(members, Activity_MemberEdit.class);
		// A tap opens the editor in view mode for that member's ID.
		assertEquals(anu, view.intent.getIntExtra("ID", -1));
		assertTrue(view.intent.getBooleanExtra("VIEW", false));
		Screens.close(view);

		Screens.click(list.getChildAt(1).findViewById(R.id.imgDelete));
		Screens.answer(members, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM members WHERE ID=?", String.valueOf(anu)));
		assertEquals("Me\n", shown(list));

		// Opened to pick, a tap hands the member back.
		Intent pick = new Intent(Screens.app(), Activity_Members.class).putExtra(Fragment_Members._VIEW_MODE, Fragment_Members._VIEW_MODE_PICK);
		Screens.Screen picker = Screens.open(pick);
		ListView pickList = picker.activity.findViewById(R.id.lvItems);
		// Called for its layout only, so the rows exist before the click.
		shown(pickList);
		pickList.performItemClick(pickList.getChildAt(0), 0, 0);
		assertTrue(picker.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker.activity).getResultCode());
		// The own entry is handed back as ID 0, named "Me".
		assertEquals(0, shadowOf(picker.activity).getResultIntent().getIntExtra("ID", -1));
		assertEquals("Me", shadowOf(picker.activity).getResultIntent().getStringExtra("NAME"));
	}

	// ---------------------------------------------------------------- Lullabies

	@Test
	public void lullabiesListTheCatalogueAndOwnFilesAndPlayTheDownloadedOnes() throws Exception {
		DownloadNotificationService downloader = downloadService();
		Screens.online();

		// The catalogue comes from the server (stubs/server), in file-name order.
		Screens.Screen lullabies = Screens.open(Screens.intent(Activity_Lullabies.class));
		RecyclerView list = lullabies.activity.findViewById(R.id.rvItems);
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).contains("Twinkle")));
		// Sizes print as "0.00mb" because the served files are a few hundred bytes; the rows are
		// sorted by file name.
		assertEquals("The moon uncle Hindi | Chanda mama | 0.00mb\nA gentle lullaby English | Hush little baby | 0.00mb\n"
				+ "A classic nursery rhyme English | Twinkle twinkle little star | 0.00mb\n", shown(list));

		// A song downloaded from it is kept with the lullabies, and played.
		Screens.click(list.getChildAt(0).findViewById(R.id.imgDownload));
		File chanda = new File(DirHelper.DIR_LULLABIES, "chanda_mama.wav");
		// Polls until the whole 844-byte file exists and the service has stopped downloading.
		assertTrue(Screens.waitFor(() -> chanda.length() == 844 && !downloader.isDownloading()));
		// The download service stays in the foreground through the download's updates.
		assertFalse(shadowOf(downloader).isForegroundStopped());
		Screens.settle();
		Screens.click(list.getChildAt(0).findViewById(R.id.imgPlay));
		Intent player = Screens.startedService(PlayerNotificationService.class);
		// The player service gets a one-song playlist as ContentValues, each holding the file's
		// path.
		ArrayList<ContentValues> playlist = player.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, playlist.size());
		assertEquals(chanda.getAbsolutePath(), playlist.get(0).getAsString("path"));
		Screens.started(lullabies, Activity_MusicPlayer.class);

		// Adding an own song: the picked file is copied, described, and kept with the lullabies.
		Screens.click(lullabies.activity.findViewById(R.id.btnAddLullaby));
		ShadowActivity.IntentForResult chooser = Screens.nextStarted(lullabies.activity);
		// The add button starts a chooser under REQ_ADD_LULLABY, and its result comes back to that
		// request.
		assertEquals(ActivityEx.REQ_ADD_LULLABY, chooser.requestCode);
		File song = new File(Screens.app().getCacheDir(), "picked/hush.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[]{4, 5, 6, 7});
		// The picked file is handed over through the app's own FileProvider authority.
		Uri picked = FileProvider.getUriForFile(Screens.app(), "com.johnnysapp.provider", song);
		// The provider names the file; its bytes are handed over as a stream (a file descriptor can't
		// be closed under this JVM without opening java.io).
		shadowOf(Screens.app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4, 5, 6, 7}));
		shadowOf(lullabies.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Screens.Screen entry = Screens.openNext(lullabies, Activity_LullabyEntry.class);
		// The entry screen fills in the picked file's name as the title.
		assertEquals("hush.mp3", ((TextView) entry.activity.findViewById(R.id.edTitle)).getText().toString());
		Screens.type(entry, R.id.edTitle, "My hush song");
		Screens.type(entry, R.id.edLanguage, "English");
		Screens.click(entry.activity.findViewById(R.id.btnAction2));
		assertTrue(entry.activity.isFinishing());
		String fileName = Screens.text(db, "SELECT FILE_URL FROM lullabies WHERE NAME='My hush song' AND LANGUAGE='English' AND SIZE=4");
		// The copy gets a prefix before "_hush.mp3" and is stored under DIR_LULLABIES, with its
		// 4-byte size in SIZE.
		assertTrue(fileName, fileName.endsWith("_hush.mp3") && new File(DirHelper.DIR_LULLABIES, fileName).isFile());
		Screens.close(entry);
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).contains("My hush song")));

		// The language filter keeps the songs of the language picked.
		Screens.click(lullabies.activity.findViewById(R.id.edFilterLullabyLanguage));
		AlertDialog languages = (AlertDialog) Screens.shownDialog(lullabies.activity);
		// Item 2 of the language dialog is Hindi.
		assertEquals("Hindi", languages.getListView().getAdapter().getItem(2));
		shadowOf(languages).clickOnItem(2);
		// The reload empties the list before its worker thread fills it again, so an empty list is no answer yet.
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).equals("The moon uncle Hindi | Chanda mama | 0.00mb\n")));
	}

	@Test
	public void aLullabyDownloadCutOffMidwayIsNeitherKeptNorShownDone() throws Exception {
		// Binds the service even though no screen is open here.
		DownloadNotificationService downloader = downloadService();
		Lullaby song = new Lullaby();
		// The URL points at a server that stops partway; 1000 is the size declared for the song.
		song.set(Screens.stalledServer() + "lullabies/hush.wav", "Hush", "", "English", "", "", 1000);
		downloader.startDownload(0, song);
		assertTrue(Screens.waitFor(() -> !downloader.isDownloading()));
		// The partial file is removed rather than kept.
		assertFalse(new File(song.LOCAL_URL).exists());
		// The progress text ends as "failed" once the download stops.
		assertEquals("failed", downloader.getProgressStr());
	}

	@Test
	public void aDownloadedLullabyIsKeptWithMediaAtItsFilesTime() throws Exception {
		DownloadNotificationService downloader = downloadService();
		Screens.online();
		RecyclerView list = Screens.open(Screens.intent(Activity_Lullabies.class)).activity.findViewById(R.id.rvItems);
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).contains("Chanda mama")));
		Screens.click(list.getChildAt(0).findViewById(R.id.imgDownload));
		File chanda = new File(DirHelper.DIR_LULLABIES, "chanda_mama.wav");
		assertTrue(Screens.waitFor(() -> chanda.length() == 844 && !downloader.isDownloading()));
		Screens.settle();
		// The media entry's TIME is the downloaded file's modification time, formatted by
		// DateUtils.getDateTimeStr.
		assertEquals(DateUtils.getDateTimeStr(new Date(chanda.lastModified())),
				Screens.text(db, "SELECT TIME FROM media_documents WHERE MEDIA_PATH=?", chanda.getAbsolutePath()));
	}

	@Test
	public void lullabiesFromOptionsOpenTheListWhichOfflineStillHasTheOwnSongs() throws Exception {
		// Screens.online is not called here, so no catalogue is fetched.
		downloadService();
		// Offline, no catalogue ever fetched and no favourite to play: Options opens the list.
		Screens.Screen world = Screens.open(Screens.intent(Activity_MothersWorld.class));
		((Activity_Base) world.activity).navigate(Modules.POPUP_LULLABIES);
		Screens.settle();
		ShadowActivity.IntentForResult opened = Screens.started(world, Activity_Lullabies.class);
		// No favourite exists, so no player service is started.
		assertNull(Screens.startedService(PlayerNotificationService.class));

		// It lists the songs of one's own all the same.
		Files.write(new File(DirHelper.DIR_LULLABIES, "1_lullay.mp3").toPath(), new byte[]{1, 2, 3});
		Table_Lullabies.set(db, 0, "Lullay", "English", "1_lullay.mp3", "", 3);
		// Opens the Activity_Lullabies intent that was captured above, from the world screen.
		RecyclerView list = Screens.open(opened, world).activity.findViewById(R.id.rvItems);
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).contains("Lullay")));
	}

	@Test
	public void aCatalogueEntryLackingAFieldIsLeftOutAndOptionsStillOpenTheRest() throws Exception {
		downloadService();
		// Offline, the catalogue fetched before is read; its second entry has no size.
		String entry = "{\"file_url\":\"http://songs.example/%s.mp3\",\"name\":\"%s\",\"description\":\"\",\"keywords\":\"\",\"language\":\"English\",\"song_type\":\"L\"%s}";
		// The cached catalogue under DIR_TEMP; the second entry has no "size" field.
		Files.write(new File(DirHelper.DIR_TEMP, "lullabies.json").toPath(), ("{\"data\":[" + String.format(entry, "twinkle", "Twinkle", ",\"size\":10") + ","
				+ String.format(entry, "hush", "Hush", "") + "]}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(DirHelper.DIR_LULLABIES, "1_lullay.mp3").toPath(), new byte[]{1, 2, 3});
		Table_Lullabies.set(db, 0, "Lullay", "English", "1_lullay.mp3", "", 3);

		// No favourite to play: Options opens the list, which has the rest.
		Screens.Screen world = Screens.open(Screens.intent(Activity_MothersWorld.class));
		((Activity_Base) world.activity).navigate(Modules.POPUP_LULLABIES);
		Screens.settle();
		ShadowActivity.IntentForResult opened = Screens.started(world, Activity_Lullabies.class);
		RecyclerView list = Screens.open(opened, world).activity.findViewById(R.id.rvItems);
		assertTrue(shown(list), Screens.waitFor(() -> shown(list).contains("Lullay") && shown(list).contains("Twinkle")));
		// The entry lacking a size is left out, while the whole list still loads.
		assertFalse(shown(list), shown(list).contains("Hush"));
	}

	// ---------------------------------------------------------------- Period tracker

	@Test
	public void theFirstRunWizardThenANewCycleFillTheCalendarAndTheHistory() throws Exception {
		Screens.Screen periods = Screens.open(Screens.intent(Activity_Periods.class));
		// The wizard opens by itself on first use.
		Screens.Screen wizard = Screens.openNext(periods, Activity_PeriodWizard.class);
		Screens.type(wizard, R.id.edCycleAvg, "30");
		Screens.type(wizard, R.id.edFlowAvg, "4");
		// Adds one day to the typed flow of 4, so CYCLE_FLOW becomes 5.
		Screens.click(wizard.activity.findViewById(R.id.btnDayPlus2));
		// 40 days back, with the time of day dropped by the string round trip.
		Date first = DateUtils.getDate(DateUtils.getDateStr(DateUtils.getDateTime(-40, "D")));
		((MaterialCalendarView) wizard.activity.findViewById(R.id.mvCalendar)).setSelectedDate(first);
		Screens.click(wizard.activity.findViewById(R.id.btnAction2));
		assertTrue(wizard.activity.isFinishing());
		assertEquals(30, Pref.init(Screens.app()).getInt("CYCLE_DAYS", 0));
		assertEquals(5, Pref.init(Screens.app()).getInt("CYCLE_FLOW", 0));
		// A 5-day flow from day 0 ends on day 4; FLOW_END_AUTO 'T' marks it as computed, not
		// entered.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM period_cycles WHERE FLOW_START=? AND FLOW_END=? AND FLOW_END_AUTO='T'", day(first, 0), day(first, 4)));
		Screens.close(wizard);

		// Today starts a new cycle, from the options of the selected day.
		Screens.click(periods.activity.findViewById(R.id.btnOptions));
		Screens.tapPopupItem(Screens.app().getString(R.string.label_new_cycle));
		Screens.Screen entry = Screens.openNext(periods, Activity_PeriodEntry.class);
		// The entry receives today's date from the day selected in the calendar.
		assertEquals(DateUtils.getDateStr(), entry.intent.getStringExtra("DATE"));
		Screens.click(entry.activity.findViewById(R.id.btnAction2));
		Screens.close(entry);
		Date today = DateUtils.getDate();

		// The new cycle today closes the first one at 40 days.
		assertEquals(40, Screens.count(db, "SELECT CYCLE_DURN FROM period_cycles WHERE FLOW_START=?", day(first, 0)));
		assertEquals("Cycle Start", progress(today));
		// Today + 4 is the fifth and last day of a 5-day flow, and the day after is Safe.
		assertEquals("Flow", progress(DateUtils.addDateTime(today, 4, "D")));
		assertEquals("Safe", progress(DateUtils.addDateTime(today, 5, "D")));
		// Fertile days count back from the next cycle, predicted 30 days on.
		assertEquals("Fertile", progress(DateUtils.addDateTime(today, 30 - 14, "D")));
		assertEquals("Fertile", progress(DateUtils.addDateTime(today, 30 - 16, "D")));
		assertEquals("Safe, May be", progress(DateUtils.addDateTime(today, 30 - 17, "D")));
		assertEquals("Next Cycle", progress(DateUtils.addDateTime(today, 30, "D")));
		// The earlier 40-day cycle counts back from its own end: day 25 after its start is
		// Fertile.
		assertEquals("Fertile", progress(DateUtils.addDateTime(first, 40 - 15, "D")));

		Screens.settle();
		assertEquals(Screens.app().getString(R.string.label_next_cycle, DateUtils.getDateMonth(DateUtils.addDateTime(today, 30, "D"))),
				((TextView) periods.activity.findViewById(R.id.tvNextInfo)).getText().toString());
		assertEquals("Cycle Start", ((TextView) periods.activity.findViewById(R.id.tvProgressStr)).getText().toString());
		String history = shown((RecyclerView) periods.activity.findViewById(R.id.rvCycles));
		assertTrue(history, history.contains(DateUtils.getDateMonth(first) + " | 40"));
	}

	@Test
	public void cycleEntriesEndAFlowMoveANearbyStartAndTheReportListsWhatIsAbnormal() throws Exception {
		// Sets the defaults directly instead of running the wizard: 28-day cycles, 4-day flows.
		Pref.init(Screens.app()).setBoolean("CYCLE_DFLTS", true);
		Pref.init(Screens.app()).setInt("CYCLE_DAYS", 28);
		Pref.init(Screens.app()).setInt("CYCLE_FLOW", 4);
		Periods.init(Screens.app());
		Date first = DateUtils.getDate(DateUtils.getDateStr(DateUtils.getDateTime(-60, "D")));
		// 45 days apart: the second cycle starts 15 days ago.
		Date second = DateUtils.addDateTime(first, 45, "D");
		saveCycle(first);
		saveCycle(second);

		// The end of a flow closes the cycle it falls in.
		Screens.Screen eof = openEntry(Activity_PeriodEntry.MODE_EOF, DateUtils.addDateTime(second, 8, "D"));
		Screens.click(eof.activity.findViewById(R.id.btnAction2));
		// The entered end, 8 days after the second start, replaces the computed one and is marked
		// 'F'.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM period_cycles WHERE FLOW_START=? AND FLOW_END=? AND FLOW_END_AUTO='F'", day(second, 0), day(second, 8)));

		// A start within five days of a known one moves it instead of adding a cycle.
		Screens.Screen near = openEntry(Activity_PeriodEntry.MODE_NEW, DateUtils.addDateTime(first, 3, "D"));
		Screens.click(near.activity.findViewById(R.id.btnAction2));
		Screens.settle();
		// Day 3 after the first start is within five days of it, so the count stays at 2.
		assertEquals(2, Screens.count(db, "SELECT COUNT(*) FROM period_cycles"));
		// The moved start shortens that cycle to 45 − 3 = 42 days.
		assertEquals(42, Screens.count(db, "SELECT CYCLE_DURN FROM period_cycles WHERE FLOW_START=?", day(first, 3)));

		// An end of flow with no cycle before it saves nothing.
		Screens.Screen orphan = openEntry(Activity_PeriodEntry.MODE_EOF, DateUtils.addDateTime(first, -30, "D"));
		Screens.click(orphan.activity.findViewById(R.id.btnAction2));
		// An end of flow 30 days before any cycle is refused with this toast.
		assertEquals(Screens.app().getString(R.string.msg_no_cycle_data_to_update), ShadowToast.getTextOfLatestToast());
		assertEquals(2, Screens.count(db, "SELECT COUNT(*) FROM period_cycles"));

		Screens.Screen report = Screens.open(Screens.intent(Activity_PeriodsOutput.class));
		String items = shown((RecyclerView) report.activity.findViewById(R.id.rvItems));
		// 42 days is abnormal against the 28-day default; the open latest cycle shows 0 days and a
		// flow of 9 days, counting days 0 to 8 inclusive.
		assertEquals("Abnormal Periods | Period: 42 days, Flow: 4 days | " + DateUtils.getDateMonth(DateUtils.addDateTime(first, 3, "D")) + "\n"
				+ "Abnormal Flows | Period: 0 days, Flow: 9 days | " + DateUtils.getDateMonth(second) + "  -  " + DateUtils.getDateMonth(DateUtils.addDateTime(second, 8, "D")) + "\n", items);
	}

	// ---------------------------------------------------------------- set-up and reading

	/** The shown texts of each row of a list, " | " between texts, one line per row. */
	private static String shown(ViewGroup list) {
		// Lays the list out first, so its child rows exist before they are read.
		Screens.laidOut(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = shown(list.getChildAt(i));
			// Rows without any visible text add no line at all.
			if (!row.isEmpty()) sb.append(row).append('\n');
		}
		return sb.toString();
	}

	private static String shown(View row) {
		StringBuilder sb = new StringBuilder();
		collect(row, sb);
		// Cuts off the last " | " (three characters); a row with no text gives "".
		return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 3);
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree, so hidden icons and texts never
		// appear in the output.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
	}

	private String status(int projectID, String event) {
		// Reads the status from the first row Screens.text returns, by project ID and event name.
		return Screens.text(db, "SELECT SCHEDULE_STATUS FROM project_schedule WHERE PID=? AND EVENT_NAME=?", String.valueOf(projectID), event);
	}

	private String progress(Date date) {
		// Reads the label stored for one calendar day, keyed by its date string.
		return Screens.text(db, "SELECT PROGRESS_STR FROM period_cycle_days WHERE CYCLE_DATE=?", DateUtils.getDateStr(date));
	}

	private static String day(Date date, int days) {
		// Shifts by whole days and keeps only the date, the form in which the tables store dates.
		return DateUtils.getDateStr(DateUtils.addDateTime(date, days, "D"));
	}

	private void seedTemplateProject(int id, String name, int days) {
		ContentValues project = new ContentValues();
		project.put("ID", id);
		project.put("PROJECT_NAME", name);
		project.put("PROJECT_DURATION", days);
		// Duration counted in days, PROJECT_TYPE 'M', and no parent project or schedule.
		project.put("PROJECT_DURATION_TYPE", "D");
		project.put("PROJECT_TYPE", "M");
		project.put("PARENT_PROJECT", 0);
		project.put("PARENT_SCHEDULE", 0);
		db.insert("template_projects", null, project);
	}

	/** An event of a template project, after the event parent (0: from the project's start). */
	private int seedTemplateEvent(int project, int parent, String name, int afterDays, int lastsDays, int alertDaysBefore) {
		ContentValues event = new ContentValues();
		event.put("PRID", project);
		// PID is the parent event's row ID, and 0 means the project's start; EVENT_AFTER counts
		// days from the parent.
		event.put("PID", parent);
		event.put("EVENT_NAME", name);
		event.put("EVENT_AFTER", afterDays);
		event.put("INCOMPLETE_AFTER", lastsDays);
		event.put("ALERT_BEFORE", alertDaysBefore);
		// Returns the new row ID, which later calls pass as the parent of the events that follow
		// it.
		return (int) db.insert("template_project_schedule", null, event);
	}

	/** Baby care (template project 2, 730 days) with a vaccine, and the milestones (template 1, 1000 days). */
	private void seedChildTemplates() {
		seedTemplateProject(2, "Baby care", 730);
		int birth = seedTemplateEvent(2, 0, "Birth", 0, 0, 0);
		// Due 40 days after birth, with a reminder 1 day before.
		seedTemplateEvent(2, birth, "BCG vaccine", 40, 0, 1);
		ContentValues milestone = new ContentValues();
		milestone.put("ID", 1);
		milestone.put("MILESTONE_NAME", "Growth");
		milestone.put("MILESTONE_DURATION", 1000);
		milestone.put("MILESTONE_DURATION_TYPE", "D");
		db.insert("template_milestones", null, milestone);
		// Smiles is due 2 months ('M') after the start, with a 3-day alert; Lifts head is due 1
		// day ('D') after it, with no alert.
		seedMilestoneItem(1, "Smiles", 2, "M", 3);
		seedMilestoneItem(2, "Lifts head", 1, "D", 0);
	}

	private void seedMilestoneItem(int id, String name, int after, String afterType, int alertDaysBefore) {
		ContentValues item = new ContentValues();
		item.put("ID", id);
		item.put("MID", 1);
		// PARENT_ID 0 makes each item count from the milestone start; every item is incomplete 2
		// days after it is due.
		item.put("PARENT_ID", 0);
		item.put("ITEM_NAME", name);
		item.put("ITEM_AFTER", after);
		item.put("ITEM_AFTER_TYPE", afterType);
		item.put("INCOMPLETE_AFTER", 2);
		item.put("ALERT_BEFORE", alertDaysBefore);
		db.insert("template_milestone_items", null, item);
	}

	/** A member saved as the member editor saves one, born the given days from today (0: no date). */
	private int saveMember(String name, int bornDaysFromToday) {
		Members members = new Members(Screens.app(), db);
		// Cleared first, so the save inserts a new member rather than updating one.
		members.clear();
		members.record.NAME = name;
		members.record.DOB = bornDaysFromToday == 0 ? "" : DateUtils.getDateStr(DateUtils.getDateTime(bornDaysFromToday, "D"));
		assertTrue(members.save());
		// The ID that save assigned to the new member.
		return members.record.ID;
	}

	private void saveCycle(Date start) {
		Periods periods = new Periods(Screens.app(), db);
		periods.record.FLOW_START = start;
		// The flow end comes from Periods.getFlowEndDate, as an automatic end would.
		periods.record.FLOW_END = Periods.getFlowEndDate(start);
		periods.record.FLOW_END_AUTO = true;
		periods.record.CYCLE_DURN = 0;
		periods.save();
		// Lets the work started by the save finish before the next cycle or check.
		Screens.settle();
	}

	private static Screens.Screen openEntry(int mode, Date date) throws ClassNotFoundException {
		Intent intent = new Intent(Screens.app(), Activity_PeriodEntry.class);
		// The entry screen reads its day from "DATE" and its mode (new cycle or end of flow) from
		// "MODE".
		intent.putExtra("DATE", DateUtils.getDateStr(date));
		intent.putExtra("MODE", mode);
		return Screens.open(intent, null, 10);
	}

	/** The download service, bound as on a device, with storage allowed. */
	private static DownloadNotificationService downloadService() {
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		DirHelper.createSubDirs(Screens.app());
		new File(DirHelper.DIR_TEMP).mkdirs();
		new File(DirHelper.DIR_LULLABIES).mkdirs();
		DownloadNotificationService service = Robolectric.buildService(DownloadNotificationService.class).create().get();
		// Hands this instance's binder to any bindService call for the service, so the screens
		// drive the same object the test checks.
		shadowOf(Screens.app()).setComponentNameAndServiceForBindService(new ComponentName(Screens.app(), DownloadNotificationService.class), service.onBind(null));
		return service;
	}

	/** The file's text, or "" while there is none. */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing or unreadable file gives "", so a waitFor poll keeps waiting until the
			// file exists.
			return "";
		}
	}

}
