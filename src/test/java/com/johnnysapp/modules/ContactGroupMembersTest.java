/*
 * Tests the contact-group members screen with Robolectric: adding a phone contact to a group from
 * the groups list, dialling members in turn for a reminder, starting a group chat, showing a group
 * as an attachment, and re-reading member numbers from the phone. Each test seeds groups and
 * members with direct inserts into the database Screens.freshApp returns. It then opens screens by
 * intent and checks both their views and the tables. The nested Contacts provider answers the
 * app's contacts queries from a static list, so install must run before any screen reads a
 * contact.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The members of a contact group: added from the phone's contacts, called in turn, chatted with. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupMembersTest {

	/**
	 * The app's database from setUp; the helpers insert into it and the assertions query it
	 * directly.
	 */
	private SQLiteDatabase db;

	/**
	 * The phone's contacts: phone rows (content://com.android.contacts/data/phones[/ID], or by
	 * contact_id) and contacts by lookup key, as ContactData reads them.
	 */
	public static class Contacts extends Screens.Provider {
		/**
		 * Phone rows shared by every query and every test, each laid out in PHONE_COLUMNS order;
		 * being static, it keeps its rows until install clears it.
		 */
		static final List<Object[]> PHONES = new ArrayList<>();
		private static final String[] PHONE_COLUMNS = {"_id", "contact_id", "lookup", "display_name", "data1", "data2", "data3", "has_phone_number"};

		/** A contact with one mobile number; its phone row id is the id given. */
		static Uri add(int phoneId, int contactId, String lookup, String name, String number) {
			// contact_id and lookup come from the arguments, so one contact can own several phone
			// rows by repeating contactId; the returned URI names the phone row by its id, e.g.
			// add(31, 3, ...) gives .../data/phones/31.
			PHONES.add(new Object[]{phoneId, contactId, lookup, name, number, 2, null, 1});
			return Uri.parse("content://com.android.contacts/data/phones/" + phoneId);
		}

		/**
		 * Call once per test before any screen opens: it empties the rows an earlier test left,
		 * then registers this class for the contacts authority so resolver queries land in query
		 * below.
		 */
		static void install() {
			PHONES.clear();
			Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Dispatches on the path segments: data/phones lists phone rows, contacts/lookup finds
			// one contact, and any other path gives an empty cursor with the phone columns.
			List<String> path = uri.getPathSegments();
			if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
				MatrixCursor cursor = new MatrixCursor(PHONE_COLUMNS);
				for (Object[] phone : PHONES) {
					// A URI with a third segment picks the phone row whose id matches it as text,
					// so .../phones/31 returns only the row added with id 31.
					boolean byId = path.size() > 2 && path.get(2).equals(String.valueOf(phone[0]));
					// With no id segment, rows are chosen only by a selection that reads exactly
					// contact_id=N once spaces are removed; a selection with a placeholder and
					// selectionArgs, or any other form, matches nothing and the cursor comes back
					// empty.
					boolean byContact = path.size() == 2 && selection != null && selection.replace(" ", "").equals("contact_id=" + phone[1]);
					if (byId || byContact) cursor.addRow(phone);
				}
				return cursor;
			}
			if (path.size() >= 2 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "has_phone_number"});
				// The third segment is the lookup key; the first phone row with that key supplies
				// the contact, so at most one row is returned even when the contact has several
				// numbers.
				for (Object[] phone : PHONES)
					if (phone[2].equals(path.get(2))) {
						// The contact's _id is the phone row's contact_id, not the phone id, and
						// has_phone_number is always 1.
						cursor.addRow(new Object[]{phone[1], phone[2], phone[3], 1});
						break;
					}
				return cursor;
			}
			return new MatrixCursor(PHONE_COLUMNS);
		}
	}

	@Before
	public void setUp() {
		db = Screens.freshApp();
		// Saving a member looks up its token on the server: the app's background tasks run nowhere.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// Installed after freshApp so each test starts with no phone rows and adds its own
		// contacts afterwards.
		Contacts.install();
	}

	/**
	 * Inserts a top-level, editable group with a fixed order and returns the row id SQLite
	 * assigns, which the tests pass as the group's id.
	 */
	private int group(String name) {
		ContentValues row = new ContentValues();
		row.put("GRP_NAME", name);
		row.put("GRP_ORDER", 100);
		row.put("PID", 0);
		row.put("READONLY", "F");
		return (int) db.insert("contact_groups", null, row);
	}

	/**
	 * Writes a member straight into the table without going through the screen; every value is
	 * derived from phoneId, e.g. 31 gives lookup key key31 and token token31, and the number is
	 * stored as number + " - Mobile-x-".
	 */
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

	/**
	 * Builds the members screen intent for a group id and view mode; the name extra is always
	 * Family, whatever group the id names.
	 */
	private static Intent members(int groupId, int viewMode) {
		Intent intent = Screens.intent(Activity_GroupsMembers.class);
		intent.putExtra("ID", groupId);
		intent.putExtra("GRP_NAME", "Family");
		intent.putExtra("VIEW_MODE", viewMode);
		return intent;
	}

	private static RecyclerView list(Screens.Screen screen) {
		return screen.activity.findViewById(R.id.rvMembers);
	}

	@Test
	public void aContactAddedToAGroupIsSavedAndCountedInTheGroupsList() throws Exception {
		int club = group("Cricket club");
		// Asha's URI is what the contact picker will hand back; her phone row id 31, not her
		// contact id 3, becomes the member's CONTACT_ID.
		Uri asha = Contacts.add(31, 3, "key31", "Asha", "9845012345");

		Screens.Screen groups = Screens.open(Screens.intent(Modules.getActivity(Modules.CONTACT_GROUPS)));
		// The contacts icon on the group's row opens its members screen, which openNext then picks
		// up from the groups screen.
		Screens.row(groups.activity.findViewById(R.id.llItems), "Cricket club").findViewById(R.id.imgContacts).performClick();
		Screens.Screen members = Screens.openNext(groups, Activity_GroupsMembers.class);

		Screens.tapRow(list(members), "Add Member");
		// Tapping the add row must have started a pick for a result; the test answers that same
		// intent with Asha's URI as if she had been chosen.
		ShadowActivity.IntentForResult pick = shadowOf(members.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(members.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(asha));
		// Lets the result be handled and the list redrawn before its rows are read.
		Screens.settle();
		assertTrue(Screens.rows(list(members)).contains("Asha"));

		Screens.menu(members, R.id.action_save);
		// Saving reports RES_REFRESH to the groups screen, whose refreshed row is checked once the
		// members screen is closed.
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(members.activity).getResultCode());
		Screens.close(members);

		// The row is checked by prefix, so its text must begin with the name and the member count
		// in brackets, here (1) for Asha.
		assertTrue(((TextView) Screens.row(groups.activity.findViewById(R.id.llItems), "Cricket club").findViewById(R.id.tvItem)).getText().toString().startsWith("Cricket club (1)"));
		// The saved member must belong to this group and carry phone row id 31 as CONTACT_ID.
		assertEquals("Asha", Screens.text(db, "SELECT DISPLAY_NAME FROM contact_group_members WHERE GRP_ID=? AND CONTACT_ID=31", String.valueOf(club)));
		assertTrue(Screens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=31").contains("9845012345"));
	}

	@Test
	public void callNowDialsTheMembersOneAfterTheOtherForTheReminder() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		// As the groups list opens it: in its own (edit) mode, where the row that adds a member is no one to call.
		Intent intent = members(family, 2);
		// CALL_NOW makes the screen dial as soon as it opens, and the reminder extras tie the
		// calls to reminder 5.
		intent.putExtra("CALL_NOW", true);
		intent.putExtra("FROM_REMINDER", true);
		intent.putExtra("FROM_REMINDER_ID", 5);

		Screens.Screen screen = Screens.open(intent);
		// The first started activity is the call to the first member, whose number must appear in
		// its data URI.
		Intent first = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(first.getDataString(), first.getDataString().contains("9845012345"));
		// Opening from a reminder records the reminder id in the receiver's static field.
		assertEquals(5, Receiver_CallsInOut.CallFromReminder.ID);
		// The banner counts from 1 over the two members, so the add-member row is not counted.
		assertEquals("Calling Asha (1 of 2)", ((TextView) screen.activity.findViewById(R.id.tvCallNow)).getText().toString());

		// Next advances to the second member, Bala, and dials him.
		screen.activity.findViewById(R.id.btnCallNext).performClick();
		Intent second = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(second.getDataString(), second.getDataString().contains("9845067890"));

		// Stop must both hide the call panel and clear the static CALLING flag.
		screen.activity.findViewById(R.id.btnCallStop).performClick();
		assertEquals(View.GONE, screen.activity.findViewById(R.id.llCallNow).getVisibility());
		assertFalse(Receiver_CallsInOut.CallFromReminder.CALLING);
	}

	@Test
	public void callNowDialsTheWholeNumberOfAMemberWrittenWithDashes() throws Exception {
		int family = group("Family");
		// The stored number has a dash inside it.
		member(family, 31, "Asha", "98450-12345");
		Intent intent = members(family, 2);
		intent.putExtra("CALL_NOW", true);

		Screens.Screen screen = Screens.open(intent);
		Intent call = shadowOf(screen.activity).getNextStartedActivity();
		// Dashes are stripped from the dialled URI before the check, so it passes whether the URI
		// keeps them or not, but all ten digits must be there; a number cut at the dash would
		// fail.
		assertTrue(call.getDataString(), call.getDataString().replace("-", "").contains("9845012345"));
	}

	@Test
	public void aChatStartsWithTheMembersLeftTicked() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		// View mode 0 with FOR_CHAT shows the members ticked, with a Done button.
		Intent intent = members(family, 0);
		intent.putExtra("FOR_CHAT", true);

		Screens.Screen screen = Screens.open(intent);
		// Tapping Bala unticks him, leaving Asha as the only chat member.
		Screens.tapRow(list(screen), "Bala");
		screen.activity.findViewById(R.id.btnDone).performClick();

		// The chat is found as the group-mode (G) chat made for this group; its ID feeds the
		// member checks and the opened screen's extra.
		String chat = Screens.text(db, "SELECT ID FROM messaging_chats WHERE CHAT_MODE='G' AND GRP_ID=?", String.valueOf(family));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM messaging_members WHERE CHAT_ID=?", chat));
		assertEquals("Asha", Screens.text(db, "SELECT MNAME FROM messaging_members WHERE CHAT_ID=?", chat));
		// Done must also open the messages screen on the new chat and return RESULT_OK to its
		// caller.
		Intent opened = Screens.started(screen, Activity_Messaging_Messages.class).intent;
		assertEquals(Integer.parseInt(chat), opened.getIntExtra("CHAT_ID", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
	}

	@Test
	public void asAnAttachmentTheGroupIsShownAndOnlyTheAttachmentIsDeleted() throws Exception {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		Intent intent = Screens.intent(Activity_GroupsMembers.class);
		// With attach extras and no ID, the group id and name are read from attach_data, written
		// as id:name.
		intent.putExtra("attach_id", "group:1");
		intent.putExtra("attach_data", family + ":Family");
		intent.putExtra("attach_readonly", false);

		Screens.Screen screen = Screens.open(intent);
		assertTrue(Screens.rows(list(screen)).contains("Asha"));
		// Delete removes only the attachment: the result is RES_DELETE while the member row stays,
		// so the count is still 1.
		screen.activity.findViewById(R.id.btnDelete).performClick();
		assertEquals(ActivityEx.RES_DELETE, shadowOf(screen.activity).getResultCode());
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM contact_group_members"));

		// Without a group there is nothing to show.
		Screens.Screen none = Screens.open(Screens.intent(Activity_GroupsMembers.class));
		// It finishes at once and reports RES_CANCEL.
		assertTrue(none.activity.isFinishing());
		assertEquals(ActivityEx.RES_CANCEL, shadowOf(none.activity).getResultCode());
	}

	@Test
	public void refreshNumbersReadsTheContactsAgainAndKeepsMembersWhoseContactIsGone() {
		int family = group("Family");
		member(family, 31, "Asha", "9845012345");
		member(family, 32, "Bala", "9845067890");
		// Only phone row 31 exists on the phone, now with a new name and number; Bala's phone row
		// 32 is absent.
		Contacts.add(31, 3, "key31", "Asha K", "9900011122");

		ContactGroupMembers all = new ContactGroupMembers(Screens.app(), db);
		// openAll loads every member into recordsList, which refreshNumbers then updates from the
		// contacts provider.
		all.openAll();
		Activity_GroupsMembers.refreshNumbers(Screens.app(), all.recordsList);

		assertTrue(Screens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=31").contains("9900011122"));
		assertEquals("Asha K", Screens.text(db, "SELECT DISPLAY_NAME FROM contact_group_members WHERE CONTACT_ID=31"));
		// Bala's value is unchanged to the character, so a member with no matching phone row is
		// neither removed nor blanked.
		assertEquals("9845067890 - Mobile-x-", Screens.text(db, "SELECT ALL_NUMBERS FROM contact_group_members WHERE CONTACT_ID=32"));
	}
}
