/*
 * Each test feeds the app a push message through the messaging service's onMessageReceived or an
 * SMS through an ordered SMS_RECEIVED broadcast, then checks the effects in three places: rows in
 * the database from Screens.freshApp, notifications read from the notification manager's shadow,
 * and background tasks collected in handedOver. setUp must run before each test because it resets
 * the database, swaps the AsyncTask executor and creates the service. The token test calls the
 * instance ID service directly instead.
 */
package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsMessage;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.firebase.Firebase_InstanceIDService;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;

/**
 * What the app does with a message Firebase delivers. Firebase is a stand-in here, so the
 * test hands the service a RemoteMessage built as FCM builds it. The delivery receipt the app then
 * posts to its server is only queued, never run.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	/**
	 * Reset by Screens.freshApp for each test; every assertion reads rows the service wrote
	 * through the app into this database.
	 */
	private SQLiteDatabase db;
	private Firebase_MessagingService service;
	/** Background work the app hands over (the receipts to the server): kept, not run. */
	private final List<Runnable> handedOver = new ArrayList<>();

	@Before
	public void setUp() {
		db = Screens.freshApp();
		// Each AsyncTask is added to handedOver instead of being executed, so the receipt counts
		// checked below (0, 1, then 2) depend on this swap.
		ShadowPausedAsyncTask.overrideExecutor(handedOver::add);
		service = Robolectric.buildService(Firebase_MessagingService.class).create().get();
	}

	/**
	 * keysAndValues must alternate key and value; an odd count makes keysAndValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void receive(String from, String... keysAndValues) {
		Bundle bundle = new Bundle();
		bundle.putString("from", from);
		for (int i = 0; i < keysAndValues.length; i += 2)
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		service.onMessageReceived(new RemoteMessage(bundle));
	}

	private List<Notification> notifications() {
		// All notifications still posted, in the shadow's order; the tests take the last element
		// as the newest.
		NotificationManager manager = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void aChatMessageIsStoredNotifiedRecordedAndAcknowledged() throws Exception {
		// session_id 0 and an empty chat_name lead to a chat whose CHAT_MODE is M, as checked
		// below.
		receive("sender-1", "what", "message", "title", "Anna", "body", "Dinner at 8?", "fromName", "Anna",
				"fromNumber", "9876543210", "fromToken", "token-anna", "message_id", "77", "session_id", "0",
				"chat_name", "", "message_time", "");

		String chat = Screens.text(db, "SELECT CHAT_ID FROM messaging_messages WHERE MSG_TEXT=? AND MSG_DIRECTION='IN'", "Dinner at 8?");
		// The null check runs first because of &&, and parseInt then rejects a non-numeric
		// CHAT_ID.
		assertTrue("message not stored", chat != null && Integer.parseInt(chat) > 0);
		assertEquals("Anna", Screens.text(db, "SELECT MNAME FROM messaging_members WHERE CHAT_ID=?", chat));
		assertEquals("M", Screens.text(db, "SELECT CHAT_MODE FROM messaging_chats WHERE ID=?", chat));

		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Dinner at 8?", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The saved intent is what tapping the notification would start: it must open the messages
		// screen for the stored chat id.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity_Messaging_Messages.class.getName(), tap.getComponent().getClassName());
		assertEquals(Integer.parseInt(chat), tap.getIntExtra("CHAT_ID", 0));

		// The history row uses source M and the chat id as SRC_ID, the same table
		// NotificationHistoryTest reads.
		assertEquals("Dinner at 8?", Screens.text(db, "SELECT CONTENT FROM notification_history WHERE SRC='M' AND SRC_ID=?", chat));

		assertEquals("one delivery receipt handed to the server", 1, handedOver.size());
		// Tapping the notification opens the chat with the message, read, and clears the notification.
		Screens.Screen messages = Screens.open(tap);
		RecyclerView list = Screens.laidOut(messages.activity.findViewById(R.id.rvMessages));
		assertEquals(1, list.getChildCount());
		assertEquals("Dinner at 8?", ((TextView) list.getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());
		assertEquals(0, notifications().size());
		assertEquals("and a read receipt", 2, handedOver.size());
		Screens.close(messages);

		// The sender's next message joins the same chat.
		receive("sender-1", "what", "message", "title", "Anna", "body", "Or 9?", "fromName", "Anna",
				"fromNumber", "9876543210", "fromToken", "token-anna", "message_id", "78", "session_id", "0",
				"chat_name", "", "message_time", "");
		// Message 78 from the same sender gets the first message's CHAT_ID, so no second chat is
		// created.
		assertEquals(chat, Screens.text(db, "SELECT CHAT_ID FROM messaging_messages WHERE MSG_TEXT=?", "Or 9?"));
	}

	@Test
	public void aChatMessageWithoutAnIdIsStillStoredAndOpensItsChat() {
		receive("sender-1", "what", "message", "title", "Anna", "body", "Call me", "fromName", "Anna",
				"fromNumber", "9876543210", "fromToken", "token-anna", "message_id", "", "session_id", "0",
				"chat_name", "", "message_time", "");
		// The first message sends message_id as an empty string and this one leaves the key out;
		// both must still be stored in one chat.
		receive("sender-1", "what", "message", "title", "Anna", "body", "Now", "fromName", "Anna",
				"fromNumber", "9876543210", "fromToken", "token-anna", "session_id", "0", "chat_name", "", "message_time", "");

		String chat = Screens.text(db, "SELECT CHAT_ID FROM messaging_messages WHERE MSG_TEXT=? AND MSG_DIRECTION='IN'", "Call me");
		assertTrue("message not stored", chat != null && Integer.parseInt(chat) > 0);
		assertEquals(chat, Screens.text(db, "SELECT CHAT_ID FROM messaging_messages WHERE MSG_TEXT=? AND MSG_DIRECTION='IN'", "Now"));
		// The newest notification's tap intent must carry the chat both messages went to.
		Intent tap = shadowOf(notifications().get(notifications().size() - 1).contentIntent).getSavedIntent();
		assertEquals(Integer.parseInt(chat), tap.getIntExtra("CHAT_ID", 0));
	}

	@Test
	public void reportsStopsToDosAndBroadcastsAreHandledByKind() {
		// A delivery report updates the sent message and shows nothing.
		db.execSQL("INSERT INTO messaging_messages(ID,CHAT_ID,MSG_TEXT,MSG_DIRECTION,MSG_STATUS) VALUES(500,1,'Hello','OUT','S')");
		// A report carries the id of an outgoing message; its status and time are copied onto row
		// 500 inserted above.
		receive("sender-1", "what", "report", "message_id", "500", "message_status", "D", "message_time", "2030-01-01 10:00:00");
		assertEquals("D", Screens.text(db, "SELECT MSG_STATUS FROM messaging_messages WHERE ID=500"));
		assertEquals("2030-01-01 10:00:00", Screens.text(db, "SELECT MSG_DELIVERED_ON FROM messaging_messages WHERE ID=500"));
		// A stopped group chat is closed here too.
		db.execSQL("INSERT INTO messaging_chats(ID,SESSION_ID,CHAT_NAME,CHAT_MODE,IS_ACTIVE) VALUES(9,42,'Family','C','T')");
		// The stop names session 42, not row 9, so the chat is found by SESSION_ID and IS_ACTIVE
		// goes from T to F.
		receive("sender-1", "what", "chat_stop", "session_id", "42");
		assertEquals("F", Screens.text(db, "SELECT IS_ACTIVE FROM messaging_chats WHERE ID=9"));
		// Neither the report nor the stop posts a notification.
		assertEquals(0, notifications().size());

		// A to-do sent from another phone becomes a to-do here.
		receive("sender-1", "title", "Anna", "fromName", "Anna", "fromNumber", "9876543210", "fromToken", "token-anna",
				"message_id", "", "session_id", "0", "chat_name", "", "message_time", "",
				"body", "toDo:\nBuy milk\n2030-01-10 09:00 O 1\n2030-01-10 08:45 R\nNotes: two litres\n\n - sent by the app");
		// Sent with no "what" key, the body's lines give the task name and, from the Notes line,
		// the note "two litres".
		assertEquals("two litres", Screens.text(db, "SELECT TASK_NOTE FROM todo_list WHERE TASK_NAME=?", "Buy milk"));
		String todo = Screens.text(db, "SELECT ID FROM todo_list WHERE TASK_NAME=?", "Buy milk");
		// The incoming message row links back to the to-do with source TREC and the to-do's id.
		assertEquals("TREC", Screens.text(db, "SELECT SRC FROM messaging_messages WHERE SRC_ID=? AND MSG_DIRECTION='IN'", todo));
		// Unlike the chat messages above, none of these kinds queued a task.
		assertEquals(0, handedOver.size());

		// A broadcast to the updates topic with a notification payload is shown as it is.
		Bundle topic = new Bundle();
		// From the updates topic, the title and body come from the gcm.notification keys, not from
		// title and body.
		topic.putString("from", "/topics/" + Firebase_InstanceIDService.TOPIC_JA_UPDATE);
		topic.putString("gcm.notification.title", "New version");
		topic.putString("gcm.notification.body", "Update from the store");
		service.onMessageReceived(new RemoteMessage(topic));
		Notification last = notifications().get(notifications().size() - 1);
		assertEquals("New version", last.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Update from the store", String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/** The phone's contacts: every number is Anna's. */
	public static class Contacts extends Screens.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One row named Anna whatever the query asks for, so any phone number resolves to
			// Anna.
			MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
			c.addRow(new Object[]{"Anna"});
			return c;
		}
	}

	/** An SMS part as the phone delivers it: the framework's own encoding of a sent one, turned into a received one. */
	private static byte[] delivered(String text) {
		// The framework encodes a submit PDU with no service centre; its bytes are rearranged
		// below into a delivered PDU that the receiver parses.
		byte[] sent = SmsMessage.getSubmitPdu(null, "+919876543210", text, false).encodedMessage;
		// Six single bytes plus the address digits packed two per byte, rounded up; for the 12
		// digits of this number that is 6 + 6 = 12.
		int bodyAt = 6 + (sent[2] + 1) / 2; // after type, reference, address, protocol and coding
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[]{0, 4}, 0, 2); // no service centre; a delivered message
		// Copies the bytes from the address length up to and including the coding byte, unchanged.
		pdu.write(sent, 2, bodyAt - 2);
		pdu.write(new byte[]{0x30, 0x10, 0x01, 0x01, 0x00, 0x00, 0x00}, 0, 7); // sent on 2003-01-10 10:00
		// The text length and the encoded text follow as the framework wrote them.
		pdu.write(sent, bodyAt, sent.length - bodyAt);
		return pdu.toByteArray();
	}

	private static void smsArrives(Object... pdus) {
		// Sent like the platform's own broadcast, with the parts under pdus and the 3gpp format,
		// then Screens.settle is called before any test reads the database.
		Screens.app().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp"), null);
		Screens.settle();
	}

	@Test
	public void aToDoSentBySmsGoesIntoAChatNamedForTheSender() {
		// Registering Contacts under the contacts authority lets the sender's number resolve to
		// Anna, the name the chat gets.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		smsArrives(delivered("toDo:\nBuy milk\n2030-01-10 09:00 O 1\n2030-01-10 08:45 R\nNotes: two litres\n\n - sent by the app"));

		String todo = Screens.text(db, "SELECT ID FROM todo_list WHERE TASK_NAME=?", "Buy milk");
		String chat = Screens.text(db, "SELECT CHAT_ID FROM messaging_messages WHERE SRC='TREC' AND SRC_ID=?", todo);
		assertEquals("Anna", Screens.text(db, "SELECT CHAT_NAME FROM messaging_chats WHERE ID=?", chat));
	}

	@Test
	public void aToDoSmsDeliveredInTwoPartsIsSavedWhole() {
		// Both parts arrive in one broadcast, split within the text; the note from the second part
		// is found only if they are joined in order.
		smsArrives(delivered("toDo:\nBuy milk\n2030-01-10 09:00 O 1\n"), delivered("2030-01-10 08:45 R\nNotes: two litres\n\n - sent by the app"));
		assertEquals("two litres", Screens.text(db, "SELECT TASK_NOTE FROM todo_list WHERE TASK_NAME=?", "Buy milk"));
	}

	@Test
	public void aTokenRequestRunsOnceWhenTheInstallationHasItsToken() {
		int[] runs = {0};
		// This installation is registered with Firebase: its token is there, so the request runs at once.
		Firebase_InstanceIDService.getFCMToken(() -> runs[0]++);
		assertEquals(1, runs[0]);
		// A later token refresh does not run it again.
		Robolectric.buildService(Firebase_InstanceIDService.class).create().get().onTokenRefresh();
		assertEquals(1, runs[0]);
	}
}
