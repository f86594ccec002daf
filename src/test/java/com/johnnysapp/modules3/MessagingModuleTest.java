package com.johnnysapp.modules3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Members;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;

/** J37: a conversation, opened from the chats or for a number, and the messages typed in it. */
@RunWith(RobolectricTestRunner.class)
public class MessagingModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Modules3Screens.reset();
	}

	/** A message received by SMS from Ravi (delivered, not read yet); returns its chat. */
	private int received(int chatID, String text) {
		Messaging messaging = new Messaging(Modules3Screens.app(), db);
		return messaging.saveAMessage(0, chatID, 0, 0, "Ravi", new ArrayList<Messaging_Members.Record>(), "Ravi", "+919876543210", "",
				"M", 1, text, "JAM", "JAM", "IN", "SMS", "D", DateUtils.getDateTimeStr(), DateUtils.getDateTimeStr(), "", false).chatID;
	}

	private static String rows(Modules3Screens.Screen screen) {
		return Modules3Screens.rows((RecyclerView) screen.activity.findViewById(R.id.rvMessages));
	}

	@Test
	public void aChatOpensFromTheChatsAndAMessageTypedThereIsQueuedAndListed() throws Exception {
		int chat = received(0, "Are you home?");

		// Opened with the "all groups" filter: activity_messaging_chats.xml shows the filter row
		// without a group tag for now, on which the unfiltered list finds no chats.
		Intent all = Modules3Screens.intent(Activity_Messaging_Chats.class);
		all.putExtra("SEARCH_GRP_ID", 0);
		Modules3Screens.Screen chats = Modules3Screens.open(all);
		RecyclerView list = chats.activity.findViewById(R.id.rvMessages);
		Modules3Screens.rows(list);
		list.getChildAt(0).performClick();
		Modules3Screens.Screen messages = Modules3Screens.openNext(chats, Activity_Messaging_Messages.class);
		assertEquals(chat, messages.intent.getIntExtra("CHAT_ID", 0));
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Are you home?"));

		Modules3Screens.type(messages, R.id.edCompose, "On my way");
		Modules3Screens.click(messages, R.id.btnSendMessage);
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE CHAT_ID=? AND MSG_DIRECTION='OUT' AND MSG_TEXT='On my way' AND MSG_STATUS='P'", String.valueOf(chat)));
		assertEquals("", ((EditText) messages.activity.findViewById(R.id.edCompose)).getText().toString());
		rows = rows(messages);
		assertTrue(rows, rows.contains("On my way"));

		messages.activity.onBackPressed();
		assertEquals(ActivityEx.RES_REFRESH, org.robolectric.Shadows.shadowOf(messages.activity).getResultCode());
		Modules3Screens.close(messages);
		rows = Modules3Screens.rows(list);
		assertTrue(rows, rows.contains("On my way"));
	}

	@Test
	public void aNumberWithoutAChatGetsOneWithItsFirstMessage() throws Exception {
		Intent intent = Modules3Screens.intent(Activity_Messaging_Messages.class);
		intent.putExtra("TO_NAME", "Meera");
		intent.putExtra("TO_NUMBER", "9845012345");
		intent.putExtra(Intent.EXTRA_TEXT, "Happy birthday!");
		Modules3Screens.Screen messages = Modules3Screens.open(intent);
		assertEquals(View.VISIBLE, messages.activity.findViewById(R.id.tvNoRecords).getVisibility());
		assertEquals("Happy birthday!", ((EditText) messages.activity.findViewById(R.id.edCompose)).getText().toString());

		// An empty message queues nothing.
		Modules3Screens.type(messages, R.id.edCompose, "  ");
		Modules3Screens.click(messages, R.id.btnSendMessage);
		assertEquals(0, Modules3Screens.count(db, "SELECT COUNT(*) FROM messaging_chats"));

		Modules3Screens.type(messages, R.id.edCompose, "Happy birthday!");
		Modules3Screens.click(messages, R.id.btnSendMessage);
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM messaging_chats WHERE CHAT_MODE='M' AND CHAT_NAME='Meera'"));
		String number = Modules3Screens.text(db, "SELECT MNUMBER FROM messaging_members");
		assertTrue(number, number.endsWith("9845012345"));
		int chat = messages.activity.getIntent().getIntExtra("CHAT_ID", 0);
		assertEquals(1, Modules3Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE CHAT_ID=? AND MSG_TEXT='Happy birthday!'", String.valueOf(chat)));
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Happy birthday!"));

		// The chat is found by the number from now on.
		assertEquals(chat, new Messaging(Modules3Screens.app(), db).getChatOf("9845012345", ""));
	}

	@Test
	public void shownMessagesAreMarkedReadAndTheSenderServiceRefreshesTheScreen() throws Exception {
		int chat = received(0, "Are you home?");
		Intent intent = Modules3Screens.intent(Activity_Messaging_Messages.class);
		intent.putExtra("CHAT_ID", chat);
		intent.putExtra("CHAT_MODE", 1);
		Modules3Screens.Screen messages = Modules3Screens.open(intent);
		assertSame(messages.activity, Activity_Messaging_Messages.thisObject);
		assertEquals(0, Modules3Screens.count(db, "SELECT COUNT(*) FROM messaging_messages WHERE MSG_STATUS='D'"));

		received(chat, "Call me when free");
		Service_SMS.refreshMessageScreen();
		Modules3Screens.settle();
		String rows = rows(messages);
		assertTrue(rows, rows.contains("Call me when free"));

		messages.controller.pause().stop().destroy();
		assertNull(Activity_Messaging_Messages.thisObject);
	}
}
