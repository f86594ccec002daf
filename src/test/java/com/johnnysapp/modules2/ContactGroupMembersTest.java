package com.johnnysapp.modules2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J11: the members of a contact group: added from the phone's contacts, called in turn, chatted with. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupMembersTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Part2aScreens.reset();
		Part2aScreens.Contacts.install();
	}

	private int group(String name) {
		ContentValues row = new ContentValues();
		row.put("GRP_NAME", name);
		row.put("GRP_ORDER", 100);
		row.put("PID", 0);
		row.put("READONLY", "F");
		return (int) db.insert("contact_groups", null, row);
	}

	private void member(int groupId, int phoneId, String name, String number) {
		ContentValues row = new ContentValues();
		row.put("GRP_ID", groupId);
		row.put("CONTACT_ID", phoneId);
		row.put("LOOKUP_KEY", "key" + phoneId);
		row.put("DISPLAY_NAME", name);
		row.put("ALL_NUMBERS", number + " - Mobile-x-");
		row.put("FCM_TOKEN", "token" + phoneId);
		db.insert("contact_group_members", null, row);
	}

	private static Intent members(int groupId, int viewMode) {
		Intent intent = Part2aScreens.intent(Activity_GroupsMembers.class);
		intent.putExtra("ID", groupId);
		intent.putExtra("GRP_NAME", "Family");
		intent.putExtra("VIEW_MODE", viewMode);
		return intent;
	}

	private static View groupRow(Part2aScreens.Screen groups, String name) {
		ViewGroup items = groups.activity.findViewById(R.id.llItems);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = items.getChildAt(i).findViewById(R.id.tvItem);
			if (item.getText().toString().startsWith(name)) return items.getChildAt(i);
		}
		throw new AssertionError("no group " + name);
	}

	private static RecyclerView list(Part2aScreens.Screen screen) {
		return screen.activity.findViewById(R.id.rvMembers);
	}

	@Test
	public void aContactAddedToAGroupIsSavedAndCountedInTheGroupsList() throws Exception {
		int club = group("Cricket club");
		android.net.Uri asha = Part2aScreens.Contacts.add(31, 3, "key31", "Asha", "9845012345");

		Part2aScreens.Screen groups = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.CONTACT_GROUPS)), null, -1);
		groupRow(groups, "Cricket club").findViewById(R.id.imgContacts).performClick();
		Part2aScreens.Screen members = Part2aScreens.openNext(groups, Activity_GroupsMembers.class);

		Part2aScreens.tapRow(list(members), "Add Member");
		ShadowActivity.IntentForResult pick = shadowOf(members.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(members.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(asha));
		Part2aScreens.settle();
		assertTrue(Part2aScreens.rows(list(members)).contains("Asha"));

		Part2aScreens.menu(members, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(members.activity).getResultCode());
		Part2aScreens.close(members);

		assertTrue(((TextView) groupRow(groups, "Cricket club").findViewById(R.id.tvItem)).getText().toString().startsWith("Cricket club (1)"));
		assertEquals("Asha", Part2aScreens.text(db, "SELECT DISPLAY_NAME FROM contact_group_members WHERE GRP_ID=? AND CONTACT_ID=31", String.valueOf(club)));
		assertTrue(Part2aScreens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=31").contains("9845012345"));
	}

	@Test
	public void callNowDialsTheMembersOneAfterTheOtherForTheReminder() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		// As the groups list opens it: in its own (edit) mode, where the row that adds a member is no one to call.
		Intent intent = members(family, 2);
		intent.putExtra("CALL_NOW", true);
		intent.putExtra("FROM_REMINDER", true);
		intent.putExtra("FROM_REMINDER_ID", 5);

		Part2aScreens.Screen screen = Part2aScreens.open(intent, null, -1);
		Intent first = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(first.getDataString(), first.getDataString().contains("9845012345"));
		assertEquals(5, Receiver_CallsInOut.CallFromReminder.ID);
		assertEquals("Calling Asha (1 of 2)", ((TextView) screen.activity.findViewById(R.id.tvCallNow)).getText().toString());

		screen.activity.findViewById(R.id.btnCallNext).performClick();
		Intent second = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(second.getDataString(), second.getDataString().contains("9845067890"));

		screen.activity.findViewById(R.id.btnCallStop).performClick();
		assertEquals(View.GONE, screen.activity.findViewById(R.id.llCallNow).getVisibility());
		assertFalse(Receiver_CallsInOut.CallFromReminder.CALLING);
	}

	@Test
	public void aChatStartsWithTheMembersLeftTicked() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		Intent intent = members(family, 0);
		intent.putExtra("FOR_CHAT", true);

		Part2aScreens.Screen screen = Part2aScreens.open(intent, null, -1);
		Part2aScreens.tapRow(list(screen), "Bala");
		screen.activity.findViewById(R.id.btnDone).performClick();

		String chat = Part2aScreens.text(db, "SELECT ID FROM messaging_chats WHERE CHAT_MODE='G' AND GRP_ID=?", String.valueOf(family));
		assertEquals(1, Part2aScreens.count(db, "SELECT COUNT(*) FROM messaging_members WHERE CHAT_ID=?", chat));
		assertEquals("Asha", Part2aScreens.text(db, "SELECT MNAME FROM messaging_members WHERE CHAT_ID=?", chat));
		Intent opened = Part2aScreens.started(screen, Activity_Messaging_Messages.class).intent;
		assertEquals(Integer.parseInt(chat), opened.getIntExtra("CHAT_ID", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
	}

	@Test
	public void asAnAttachmentTheGroupIsShownAndOnlyTheAttachmentIsDeleted() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		Intent intent = Part2aScreens.intent(Activity_GroupsMembers.class);
		intent.putExtra("attach_id", "group:1");
		intent.putExtra("attach_data", family + ":Family");
		intent.putExtra("attach_readonly", false);

		Part2aScreens.Screen screen = Part2aScreens.open(intent, null, -1);
		assertTrue(Part2aScreens.rows(list(screen)).contains("Asha"));
		screen.activity.findViewById(R.id.btnDelete).performClick();
		assertEquals(ActivityEx.RES_DELETE, shadowOf(screen.activity).getResultCode());
		assertEquals(1, Part2aScreens.count(db, "SELECT COUNT(*) FROM contact_group_members"));

		// Without a group there is nothing to show.
		Part2aScreens.Screen none = Part2aScreens.open(Part2aScreens.intent(Activity_GroupsMembers.class), null, -1);
		assertTrue(none.activity.isFinishing());
		assertEquals(ActivityEx.RES_CANCEL, shadowOf(none.activity).getResultCode());
	}

	@Test
	public void refreshNumbersReadsTheContactsAgainAndKeepsMembersWhoseContactIsGone() {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		Part2aScreens.Contacts.add(31, 3, "key31", "Asha K", "9900011122");

		ContactGroupMembers all = new ContactGroupMembers(RuntimeEnvironment.getApplication(), db);
		all.openAll();
		Activity_GroupsMembers.refreshNumbers(RuntimeEnvironment.getApplication(), all.recordsList);

		assertTrue(Part2aScreens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=31").contains("9900011122"));
		assertEquals("Asha K", Part2aScreens.text(db, "SELECT DISPLAY_NAME FROM contact_group_members WHERE CONTACT_ID=31"));
		assertEquals("9845067890 - Mobile-x-", Part2aScreens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=32"));
	}
}
