/*
 * Robolectric tests that drive the template project and milestone schedule editors, the editor for
 * an event of a started project, and the family member editor, then check the rows those screens
 * write to the app's SQLite database and the lists shown afterwards. Every test starts from the
 * database handle that Screens.freshApp returns in setUp, and seeds rows through it directly when
 * a screen needs existing data. The list tests share one order of steps: open the list, tap new,
 * take the started entry screen with openNext, type and save, check the result and the row, then
 * close the entry before reading the list's rows.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Milestones_Entry;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Milestones_List;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_Entry;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_Members;

/**
 * The schedule item editors of the template projects and milestones, an event of a
 * started project, and the family member editor. These screens belong to the mothers' build, so
 * they are opened directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MothersModulesTest {

	/**
	 * Handle returned by Screens.freshApp, used to insert seed rows and to count what the screens
	 * saved.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// Runs before each test, so each test works against the handle freshApp gives it rather
		// than one left by an earlier test.
		db = Screens.freshApp();
	}

	@Test
	public void anEventAddedToATemplateProjectIsSavedAndListed() throws Exception {
		// Named to come before the template projects the app brings (projects.db): the list opens on it.
		ContentValues project = new ContentValues();
		project.put("PROJECT_NAME", "Antenatal care");
		project.put("PROJECT_DURATION", 280);
		project.put("PROJECT_TYPE", "M");
		// insert returns the new row id as a long, or -1 if the insert fails; the id is later
		// bound as a string to match PRID.
		int projectID = (int) db.insert("template_projects", null, project);

		Screens.Screen list = Screens.open(Screens.intent(Activity_Projects_List.class));
		Screens.click(list, R.id.btnNewSchedule);
		Screens.Screen entry = Screens.openNext(list, Activity_Projects_Entry.class);
		// A template event is timed by an offset from the project's start, so its entry screen
		// hides the date fields.
		assertEquals(View.GONE, entry.activity.findViewById(R.id.llDates).getVisibility());

		Screens.type(entry, R.id.edEventName, "First scan");
		Screens.type(entry, R.id.edDescription, "Dating ultrasound");
		// No unit is picked, so the saved row is expected to hold EVENT_AFTER 8 with the default
		// EVENT_AFTER_TYPE 'D'.
		Screens.type(entry, R.id.edAfter, "8");
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		// RES_REFRESH as the result code is what tells the list it opened from to reload.
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		// PID=0 with PRID equal to the seeded project means the event was attached to the template
		// the list opened on, not to a started project.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM template_project_schedule WHERE PRID=? AND PID=0 AND EVENT_NAME='First scan' AND DESCRIPTION='Dating ultrasound' AND EVENT_AFTER=8 AND EVENT_AFTER_TYPE='D'", String.valueOf(projectID)));

		// The entry is closed first so that the list reads its rows after the new event was saved.
		Screens.close(entry);
		String rows = Screens.rows(list.activity.findViewById(R.id.rvSchedules));
		assertTrue(rows, rows.contains("First scan"));
	}

	@Test
	public void anEventOfAStartedProjectGetsItsDatesAndReminders() throws Exception {
		Intent intent = Screens.intent(Activity_Projects_Entry.class);
		// PID 7 with FROM_TEMPLATE false opens the entry for a started project; no project row 7
		// is needed for the event to be saved.
		intent.putExtra("PID", 7);
		intent.putExtra("FROM_TEMPLATE", false);
		Screens.Screen entry = Screens.open(intent);
		// Here the offset fields are hidden instead of the dates, the reverse of the template
		// case.
		assertEquals(View.GONE, entry.activity.findViewById(R.id.llAfter).getVisibility());
		Screens.type(entry, R.id.edEventName, "Blood test");
		Screens.type(entry, R.id.edAlertBefore, "1");
		// Start is three days ahead and end two days ahead, so the end falls one day before the
		// start.
		String start = DateUtils.getLocalDate(DateUtils.getDateTime(3, "D"));
		String end = DateUtils.getLocalDate(DateUtils.getDateTime(2, "D"));
		Screens.type(entry, R.id.edStartDate, start);
		Screens.type(entry, R.id.edEndDate, end);

		// An end before the start is refused and nothing is saved.
		Screens.menu(entry, R.id.action_save);
		assertFalse(entry.activity.isFinishing());
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM project_schedule"));

		// The end moves to five days ahead, two days after the start, so the same save now goes
		// through.
		Screens.type(entry, R.id.edEndDate, DateUtils.getLocalDate(DateUtils.getDateTime(5, "D")));
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		// The new schedule's id comes back in the result intent; the default 0 would match no row
		// and fail the count below.
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		// START_DATE is matched by prefix: it must begin with the date three days ahead, whatever
		// time part follows.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM project_schedule WHERE ID=? AND PID=7 AND EVENT_NAME='Blood test' AND SCHEDULE_STATUS='Idle' AND START_DATE LIKE ?",
				String.valueOf(id), DateUtils.getDateStr(DateUtils.getDateTime(3, "D")) + "%"));
		// With an alert one day before, saving should also write at least one reminder row of type
		// 'P' keyed to the new schedule's id.
		assertTrue(Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='P' AND PID=?", String.valueOf(id)) > 0);
	}

	@Test
	public void anItemAddedToATemplateMilestoneIsSavedAndListed() throws Exception {
		ContentValues milestone = new ContentValues();
		milestone.put("MILESTONE_NAME", "First year");
		milestone.put("MILESTONE_DURATION", 12);
		milestone.put("MILESTONE_DURATION_TYPE", "M");
		// The milestone is twelve units of 'M' long; the item below is placed six 'M' units into
		// it.
		int milestoneID = (int) db.insert("template_milestones", null, milestone);

		Screens.Screen list = Screens.open(Screens.intent(Activity_Milestones_List.class));
		Screens.click(list, R.id.btnNewSchedule);
		Screens.Screen entry = Screens.openNext(list, Activity_Milestones_Entry.class);
		Screens.type(entry, R.id.edEventName, "Sits without support");
		Screens.type(entry, R.id.edAfter, "6");
		// The unit field opens a choice dialog; item index 2 is expected to be stored as
		// ITEM_AFTER_TYPE 'M'.
		entry.activity.findViewById(R.id.edAfterType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM template_milestone_items WHERE MID=? AND ITEM_NAME='Sits without support' AND ITEM_AFTER=6 AND ITEM_AFTER_TYPE='M'", String.valueOf(milestoneID)));

		Screens.close(entry);
		String rows = Screens.rows(list.activity.findViewById(R.id.rvSchedules));
		assertTrue(rows, rows.contains("Sits without support"));
	}

	@Test
	public void aFamilyMemberTypedInTheEditorIsSavedAndListed() throws Exception {
		Screens.Screen members = Screens.open(Screens.intent(Activity_Members.class));
		Screens.menu(members, R.id.action_add);
		Screens.Screen edit = Screens.openNext(members, Activity_MemberEdit.class);

		// A member needs a name.
		Screens.menu(edit, R.id.action_save);
		// Saving with an empty name keeps the editor open.
		assertFalse(edit.activity.isFinishing());

		Screens.type(edit, R.id.edName, "Anu");
		Screens.type(edit, R.id.edBloodGroup, "O+");
		Screens.menu(edit, R.id.action_save);
		assertTrue(edit.activity.isFinishing());
		// The default is -1 so that a missing ID extra fails the id > 0 check.
		int id = shadowOf(edit.activity).getResultIntent().getIntExtra("ID", -1);
		assertTrue(id > 0);
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM members WHERE ID=? AND NAME='Anu' AND HEALTH_BLOOD_GRP='O+'", String.valueOf(id)));

		Screens.close(edit);
		String rows = Screens.rows(members.activity.findViewById(R.id.lvItems));
		assertTrue(rows, rows.contains("Anu"));
	}

	@Test
	public void aMemberOpenedToViewIsReadOnlyUntilEdit() throws Exception {
		ContentValues member = new ContentValues();
		member.put("NAME", "Anu");
		member.put("GRP_ID", 0);
		// GRP_ID 0 is set alongside the name; the viewer below loads this row by the returned id.
		int id = (int) db.insert("members", null, member);

		Intent intent = Screens.intent(Activity_MemberEdit.class);
		intent.putExtra("ID", id);
		// VIEW true opens the member read-only, so the name field starts disabled.
		intent.putExtra("VIEW", true);
		Screens.Screen view = Screens.open(intent);
		EditText name = view.activity.findViewById(R.id.edName);
		assertEquals("Anu", name.getText().toString());
		assertFalse(name.isEnabled());

		Screens.menu(view, R.id.action_edit);
		assertTrue(name.isEnabled());
		// The text is set straight on the field, which is only possible to type into after
		// action_edit enabled it.
		name.setText("Anu Mathew");
		Screens.menu(view, R.id.action_save);
		// Screens.text reads the single value, so the saved name replaced the old one in the same
		// row.
		assertEquals("Anu Mathew", Screens.text(db, "SELECT NAME FROM members WHERE ID=?", String.valueOf(id)));
	}
}
