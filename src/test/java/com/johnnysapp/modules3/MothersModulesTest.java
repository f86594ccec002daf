package com.johnnysapp.modules3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Milestones_Entry;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Milestones_List;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_Entry;
import main.java.com.selvavia._new_ui.module_mothersapp.admin_modules.Activity_Projects_List;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_MemberEdit;
import main.java.com.selvavia._new_ui.module_mothersapp.module_members.Activity_Members;

/**
 * J25, J26: the schedule item editors of the template projects and milestones, an event of a
 * started project, and the family member editor. These screens belong to the mothers' build, so
 * they are opened directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MothersModulesTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Modules3Screens.reset();
	}

	private static String listRows(Modules3Screens.Screen screen, int pagerFragmentList) {
		return Modules3Screens.rows((RecyclerView) screen.activity.findViewById(pagerFragmentList));
	}

	@Test
	public void anEventAddedToATemplateProjectIsSavedAndListed() throws Exception {
		ContentValues project = new ContentValues();
		project.put("PROJECT_NAME", "Pregnancy care");
		project.put("PROJECT_DURATION", 280);
		project.put("PROJECT_TYPE", "M");
		int projectID = (int) db.insert("template_projects", null, project);

		Modules3Screens.Screen list = Modules3Screens.open(Modules3Screens.intent(Activity_Projects_List.class));
		Modules3Screens.click(list, R.id.btnNewSchedule);
		Modules3Screens.Screen entry = Modules3Screens.openNext(list, Activity_Projects_Entry.class);
		assertEquals(View.GONE, entry.activity.findViewById(R.id.llDates).getVisibility());

		Modules3Screens.type(entry, R.id.edEventName, "First scan");
		Modules3Screens.type(entry, R.id.edDescription, "Dating ultrasound");
		Modules3Screens.type(entry, R.id.edAfter, "8");
		Modules3Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM template_project_schedule WHERE PRID=? AND PID=0 AND EVENT_NAME='First scan' AND DESCRIPTION='Dating ultrasound' AND EVENT_AFTER=8 AND EVENT_AFTER_TYPE='D'", String.valueOf(projectID)));

		Modules3Screens.close(entry);
		String rows = listRows(list, R.id.rvSchedules);
		assertTrue(rows, rows.contains("First scan"));
	}

	@Test
	public void anEventOfAStartedProjectGetsItsDatesAndReminders() throws Exception {
		Intent intent = Modules3Screens.intent(Activity_Projects_Entry.class);
		intent.putExtra("PID", 7);
		intent.putExtra("FROM_TEMPLATE", false);
		Modules3Screens.Screen entry = Modules3Screens.open(intent);
		assertEquals(View.GONE, entry.activity.findViewById(R.id.llAfter).getVisibility());
		Modules3Screens.type(entry, R.id.edEventName, "Blood test");
		Modules3Screens.type(entry, R.id.edAlertBefore, "1");
		String start = DateUtils.getLocalDate(DateUtils.getDateTime(3, "D"));
		String end = DateUtils.getLocalDate(DateUtils.getDateTime(2, "D"));
		Modules3Screens.type(entry, R.id.edStartDate, start);
		Modules3Screens.type(entry, R.id.edEndDate, end);

		// An end before the start is refused and nothing is saved.
		Modules3Screens.menu(entry, R.id.action_save);
		assertFalse(entry.activity.isFinishing());
		assertEquals(0, Modules3Screens.count(db, "SELECT COUNT(*) FROM project_schedule"));

		Modules3Screens.type(entry, R.id.edEndDate, DateUtils.getLocalDate(DateUtils.getDateTime(5, "D")));
		Modules3Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM project_schedule WHERE ID=? AND PID=7 AND EVENT_NAME='Blood test' AND SCHEDULE_STATUS='Idle' AND START_DATE LIKE ?",
				String.valueOf(id), DateUtils.getDateStr(DateUtils.getDateTime(3, "D")) + "%"));
		assertTrue(Modules3Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='P' AND PID=?", String.valueOf(id)) > 0);
	}

	@Test
	public void anItemAddedToATemplateMilestoneIsSavedAndListed() throws Exception {
		ContentValues milestone = new ContentValues();
		milestone.put("MILESTONE_NAME", "First year");
		milestone.put("MILESTONE_DURATION", 12);
		milestone.put("MILESTONE_DURATION_TYPE", "M");
		int milestoneID = (int) db.insert("template_milestones", null, milestone);

		Modules3Screens.Screen list = Modules3Screens.open(Modules3Screens.intent(Activity_Milestones_List.class));
		Modules3Screens.click(list, R.id.btnNewSchedule);
		Modules3Screens.Screen entry = Modules3Screens.openNext(list, Activity_Milestones_Entry.class);
		Modules3Screens.type(entry, R.id.edEventName, "Sits without support");
		Modules3Screens.type(entry, R.id.edAfter, "6");
		entry.activity.findViewById(R.id.edAfterType).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Modules3Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM template_milestone_items WHERE MID=? AND ITEM_NAME='Sits without support' AND ITEM_AFTER=6 AND ITEM_AFTER_TYPE='M'", String.valueOf(milestoneID)));

		Modules3Screens.close(entry);
		String rows = listRows(list, R.id.rvSchedules);
		assertTrue(rows, rows.contains("Sits without support"));
	}

	@Test
	public void aFamilyMemberTypedInTheEditorIsSavedAndListed() throws Exception {
		Modules3Screens.Screen members = Modules3Screens.open(Modules3Screens.intent(Activity_Members.class));
		Modules3Screens.menu(members, R.id.action_add);
		Modules3Screens.Screen edit = Modules3Screens.openNext(members, Activity_MemberEdit.class);

		// A member needs a name.
		Modules3Screens.menu(edit, R.id.action_save);
		assertFalse(edit.activity.isFinishing());

		Modules3Screens.type(edit, R.id.edName, "Anu");
		Modules3Screens.type(edit, R.id.edBloodGroup, "O+");
		Modules3Screens.menu(edit, R.id.action_save);
		assertTrue(edit.activity.isFinishing());
		int id = shadowOf(edit.activity).getResultIntent().getIntExtra("ID", -1);
		assertTrue(id > 0);
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM members WHERE ID=? AND NAME='Anu' AND HEALTH_BLOOD_GRP='O+'", String.valueOf(id)));

		Modules3Screens.close(edit);
		ListView list = members.activity.findViewById(R.id.lvItems);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		StringBuilder rows = new StringBuilder();
		Modules3Screens.collect(list, rows);
		assertTrue(rows.toString(), rows.toString().contains("Anu"));
	}

	@Test
	public void aMemberOpenedToViewIsReadOnlyUntilEdit() throws Exception {
		ContentValues member = new ContentValues();
		member.put("NAME", "Anu");
		member.put("GRP_ID", 0);
		int id = (int) db.insert("members", null, member);

		Intent intent = Modules3Screens.intent(Activity_MemberEdit.class);
		intent.putExtra("ID", id);
		intent.putExtra("VIEW", true);
		Modules3Screens.Screen view = Modules3Screens.open(intent);
		EditText name = view.activity.findViewById(R.id.edName);
		assertEquals("Anu", name.getText().toString());
		assertFalse(name.isEnabled());

		Modules3Screens.menu(view, R.id.action_edit);
		assertTrue(name.isEnabled());
		name.setText("Anu Mathew");
		Modules3Screens.menu(view, R.id.action_save);
		assertEquals("Anu Mathew", Modules3Screens.text(db, "SELECT NAME FROM members WHERE ID=?", String.valueOf(id)));
	}
}
