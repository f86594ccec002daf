/*
 * Robolectric tests for messaging. They cover opening a chat from the chats list and sending in
 * it, starting a chat for a bare number, and marking shown messages read and refreshing through
 * Service_SMS. They also cover how Service_SMS sends queued messages through the server or keeps
 * them waiting. Messages enter the database either through received, which calls
 * Messaging.saveAMessage directly, or through message, which types and sends in the conversation
 * screen. Assertions then read messaging_messages, messaging_chats and messaging_members with SQL.
 * Two tests register accounts over Http. The last one sleeps over twenty seconds and clears the
 * static Service_SMS.QueueInfo.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Members;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;

/** A conversation, opened from the chats or for a number, and the messages typed in it. */
@RunWith(RobolectricTestRunner.class)
public class MessagingModuleTest {

	/**
	 * Database from Screens.freshApp; every SQL check reads from it.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/** A message received by SMS from Ravi a minute ago (delivered, not read yet); returns its chat. */
	private int received(int chatID, String text) {
		// With chatID 0, saveAMessage creates a chat whose id comes back in MessageIDs; with an
		// existing id, the message joins that chat. The message is incoming, by SMS, with status
		// "D".
		Messaging messaging = new Messaging(Screens.app(), db);
		Messaging.MessageIDs ids = messaging.saveAMessage(0, chatID, 0, 0, "Ravi", new ArrayList<Messaging_Members.Record>(), "Ravi", "+919876543210", "",
				"M", 1, text, "JAM", "JAM", "IN", "SMS", "D", DateUtils.getDateTimeStr(), DateUtils.getDateTimeStr(), "", false);
		// The app stamps a message with the time it is saved; this one came a minute ago.
		db.execSQL("UPDATE messaging_messages SET MSG_TIME=? WHERE ID=?", new Object[]{DateUtils.getDateTimeStr(-1), ids.msgID});
		return ids.chatID;
	}

	/**
	 * Row text of rvMessages, the list id used by both the chats screen and the conversation
	 * screen.
	 */
	private static String rows(Screens.Screen screen) {
		return Screens.rows(screen.activity.findViewById(R.id.rvMessages));
	}

	@Test
	public void aChatOpensFromTheChatsAndAMessageTypedThereIsQueuedAndListed() throws Exception {
		int chat = received(0, "Are you home?");

		Screens.Screen chats = Screens.open(Screens.intent(Activity_Messaging_Chats.class));
		RecyclerView list = chats.activity.findViewById(R.id.rvMessages);
		// Tapping the chat row by its last message must open the conversation with that chat's id
		// under CHAT_ID.
		Screens.tapRow(list, "Are you home?");
		Screens.Screen messages = Screens.openNext(chats, Activity_Messaging_Messages.class);
		assertEquals(chat, messages.intent.getIntExtra("CHAT_ID", 0));
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Are you home?"));

		Screens.type(messages, R.id.edCompose, "On my way");
		// Sending must queue one outgoing message with status "P" in this chat, clear the compose
		// box, and list the message.
		Screens.click(messages, R.id.btnSendMessage);
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE CHAT_ID=? AND MSG_DIRECTION='OUT' AND MSG_TEXT='On my way' AND MSG_STATUS='P'", String.valueOf(chat)));
		assertEquals("", ((EditText) messages.activity.findViewById(R.id.edCompose)).getText().toString());
		rows = rows(messages);
		assertTrue(rows, rows.contains("On my way"));

		// Back must end the conversation with RES_REFRESH; once it is closed, the chats list must
		// show the sent message.
		messages.activity.onBackPressed();
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(messages.activity).getResultCode());
		Screens.close(messages);
		rows = Screens.rows(list);
		assertTrue(rows, rows.contains("On my way"));
	}

	@Test
	public void aNumberWithoutAChatGetsOneWithItsFirstMessage() throws Exception {
		Intent intent = Screens.intent(Activity_Messaging_Messages.class);
		// No CHAT_ID is given, only a name and number. EXTRA_TEXT must be prefilled into the
		// compose box, and the empty-list label shown.
		intent.putExtra("TO_NAME", "Meera");
		intent.putExtra("TO_NUMBER", "9845012345");
		intent.putExtra(Intent.EXTRA_TEXT, "Happy birthday!");
		Screens.Screen messages = Screens.open(intent);
		assertEquals(View.VISIBLE, messages.activity.findViewById(R.id.tvNoRecords).getVisibility());
		assertEquals("Happy birthday!", ((EditText) messages.activity.findViewById(R.id.edCompose)).getText().toString());

		// An empty message queues nothing.
		Screens.type(messages, R.id.edCompose, "  ");
		// Spaces only: sending must not even create a chat.
		Screens.click(messages, R.id.btnSendMessage);
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM messaging_chats"));

		Screens.type(messages, R.id.edCompose, "Happy birthday!");
		Screens.click(messages, R.id.btnSendMessage);
		// The first real send creates one chat in mode "M" named after TO_NAME, plus a member
		// whose number ends with the given digits. The screen's own intent then carries the new
		// CHAT_ID.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM messaging_chats WHERE CHAT_MODE='M' AND CHAT_NAME='Meera'"));
		String number = Screens.text(db, "SELECT MNUMBER FROM messaging_members");
		assertTrue(number, number.endsWith("9845012345"));
		int chat = messages.activity.getIntent().getIntExtra("CHAT_ID", 0);
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE CHAT_ID=? AND MSG_TEXT='Happy birthday!'", String.valueOf(chat)));
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Happy birthday!"));

		// The chat is found by the number from now on.
		assertEquals(chat, new Messaging(Screens.app(), db).getChatOf("9845012345", ""));
	}

	@Test
	public void shownMessagesAreMarkedReadAndTheSenderServiceRefreshesTheScreen() throws Exception {
		int chat = received(0, "Are you home?");
		Intent intent = Screens.intent(Activity_Messaging_Messages.class);
		intent.putExtra("CHAT_ID", chat);
		intent.putExtra("CHAT_MODE", 1);
		// Opening the chat must make this activity the static thisObject and mark its delivered
		// messages read, so none keep status "D".
		Screens.Screen messages = Screens.open(intent);
		assertSame(messages.activity, Activity_Messaging_Messages.thisObject);
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS='D'"));

		// A second message arrives while the screen is open; refreshMessageScreen must redraw the
		// list through thisObject.
		received(chat, "Call me when free");
		Service_SMS.refreshMessageScreen();
		Screens.settle();
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Call me when free"));

		// Destroying the activity must clear thisObject, so the service keeps no finished screen.
		messages.controller.pause().stop().destroy();
		assertNull(Activity_Messaging_Messages.thisObject);
	}

	@Test
	public void aMessageToAnAppUserIsSentThroughTheServerAndOneToANumberWithoutTheAppWaits() throws Exception {
		// Both sides have accounts on the server (stubs/server), this phone with its own push token.
		register("Ravi", "+919876520001", FirebaseInstanceId.getInstance().getToken());
		// The sender is registered with this device's push token and the recipient with another
		// token. The settings give the name, phone and email the app sends as.
		register("Meera", "+919876520002", "token-meera");
		Settings settings = new Settings(Screens.app(), db);
		settings.setSetting("P_FULLNAME", "Ravi");
		settings.setSetting("P_PHONE", "+919876520001");
		settings.setSetting("P_EMAIL", "ravi.chat@example.com");
		// Two outgoing messages, both queued as "P": one to the registered number, one to a number
		// with no account.
		message("Meera", "9876520002", "Lunch at one?");
		message("Sam", "9876520099", "Call me");
		assertEquals(2, Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS='P'"));

		// The messaging service sends what is due (its own step: the licence check in front of it stays).
		Service_SMS.sendAutomaticMessages(Screens.app(), db);
		// Sending completes asynchronously, so waitFor polls until both are "S" or "P". The
		// registered recipient's message must end "S", sent by "JAM", and the other must be back
		// at "P" with "No Internet" as its error.
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS IN ('S','P')") == 2));
		assertEquals("S JAM", Screens.text(db, "SELECT MSG_STATUS || ' ' || MSG_SENT_BY FROM messaging_messages WHERE MSG_TEXT='Lunch at one?'"));
		// Sam has no account: the relay refuses and the message waits to be sent again.
		assertEquals("P No Internet", Screens.text(db, "SELECT MSG_STATUS || ' ' || ERROR_INFO FROM messaging_messages WHERE MSG_TEXT='Call me'"));
	}

	@Test
	public void theSenderServiceStaysWhileAMessageIsStillOnItsWay() throws Exception {
		// Only the phone is set and no account is registered; the service here is a created
		// instance passed as the context.
		new Settings(Screens.app(), db).setSetting("P_PHONE", "+919876520001");
		message("Meera", "9876520002", "Lunch at one?");
		message("Sam", "9876520099", "Call me");
		Service_SMS service = Robolectric.buildService(Service_SMS.class).create().get();
		Service_SMS.sendAutomaticMessages(service, db);
		// The server's answer to one comes back; the other is still on its way.
		for (int i = 0; i < 500 && Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS<>'Q'") == 0; i++) {
			// Runs the main looper one task at a time, up to 500 times with 10 ms pauses, until
			// some message leaves status "Q". Exactly one must still be "Q" afterwards.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(10);
		}
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS='Q'"));
		// After waiting 21 seconds with a message still "Q", the service must not have been
		// stopped.
		Thread.sleep(21000);
		assertNull(shadowOf(Screens.app()).getNextStoppedService());
		// QueueInfo is static, so it is cleared to keep this test's queue out of later tests.
		Service_SMS.QueueInfo.clear();
	}

	/** Types and sends a message in the conversation with that number. */
	private static void message(String name, String number, String text) throws Exception {
		// Opens a conversation for the name and number, sends the text and closes the screen, so
		// each call leaves one queued outgoing message.
		Intent intent = Screens.intent(Activity_Messaging_Messages.class);
		intent.putExtra("TO_NAME", name);
		intent.putExtra("TO_NUMBER", number);
		Screens.Screen messages = Screens.open(intent);
		Screens.type(messages, R.id.edCompose, text);
		Screens.click(messages, R.id.btnSendMessage);
		Screens.close(messages);
	}

	private static void register(String name, String number, String token) {
		// Registers an account with an email built from the name in lower case and the given push
		// token; a reply without "success" fails the test.
		String reply = Http.fetchStr(Http.getParams().add("action", "register").add("name", name).add("phone", number)
				.add("email", name.toLowerCase() + ".chat@example.com").add("password", "secret12").add("token", token).toString());
		assertTrue(reply, reply.contains("\"success\""));
	}
}
