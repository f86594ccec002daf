package main.java.com.selvavia._new_ui.module_messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Chats;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Members;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Messages;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * One conversation: a chat ("CHAT_ID", with "CHAT_MODE" 1 one-to-one, 2 contact group, 3
 * conference and "CHAT_GRP_ID"), or the chat with a number or app user ("TO_NAME", "TO_NUMBER",
 * "TO_TOKEN"), which the first message creates when there is none yet; EXTRA_TEXT prefills the
 * message. Incoming messages are marked read as they are shown. A message typed here is queued
 * in messaging_messages and sent by Service_SMS (by the app, or as SMS when the messaging
 * preferences say so), which calls refreshWindow as its status changes. thisObject is the open
 * screen, null when none is open.
 */
public class Activity_Messaging_Messages extends ActivityEx implements View.OnClickListener {
	public static Activity_Messaging_Messages thisObject;

	private int CHAT_ID, CHAT_MODE, CHAT_GRP_ID;
	private String TO_NAME, TO_NUMBER, TO_TOKEN;

	private Messaging messaging;
	private Messaging_Chats.Record mChat;
	FastScrollRecyclerView rvMessages;
	RecyclerListAdapter<Messaging_Messages.Record> raMessages;
	ArrayList<Messaging_Messages.Record> alMessages;
	TextView tvNoRecords;
	LinearLayout llCompose;
	EditText edCompose;
	ImageButton btnSendMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messaging_messages);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		messaging = new Messaging(this, Db);
		mChat = new Messaging_Chats.Record();

		rvMessages = findViewById(R.id.rvMessages);
		tvNoRecords = findViewById(R.id.tvNoRecords);
		llCompose = findViewById(R.id.llCompose);
		edCompose = findViewById(R.id.edCompose);
		btnSendMessage = findViewById(R.id.btnSendMessage);
		btnSendMessage.setOnClickListener(this);

		readIntent(getIntent());
		initMessagesList();
		refreshWindow();
		thisObject = this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readIntent(intent);
		refreshWindow();
	}

	private void readIntent(Intent intent) {
		CHAT_ID = intent.getIntExtra("CHAT_ID", 0);
		CHAT_MODE = intent.getIntExtra("CHAT_MODE", 1);
		CHAT_GRP_ID = intent.getIntExtra("CHAT_GRP_ID", 0);
		TO_NAME = intent.getStringExtra("TO_NAME") == null ? "" : intent.getStringExtra("TO_NAME");
		TO_NUMBER = intent.getStringExtra("TO_NUMBER") == null ? "" : PhoneNumberCleaner.format(intent.getStringExtra("TO_NUMBER"));
		TO_TOKEN = intent.getStringExtra("TO_TOKEN") == null ? "" : intent.getStringExtra("TO_TOKEN");

		// A number or token without a chat id finds its chat; the name and token come from what
		// is known of the other side.
		if (CHAT_ID == 0 && !(TO_NUMBER.isEmpty() && TO_TOKEN.isEmpty())) {
			if (TO_TOKEN.isEmpty()) TO_TOKEN = messaging.getTockenOf(TO_NUMBER);
			else if (TO_NUMBER.isEmpty()) TO_NUMBER = messaging.getNumberOf(TO_TOKEN);
			if (TO_NAME.isEmpty()) TO_NAME = messaging.getNameOf(TO_NUMBER, TO_TOKEN);
			CHAT_ID = messaging.getChatOf(TO_NUMBER, TO_TOKEN);
		}

		// The notification that opened the chat is no longer needed.
		int nid = intent.getIntExtra("nid", 0);
		if (nid != 0) {
			try {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid);
			} catch (Exception e) {
				Log.e("readIntent", e.toString());
			}
		}

		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(text)) {
			edCompose.setText(text);
			edCompose.setSelection(edCompose.getText().length());
		}
	}

	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {
		@Override
		public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
			try {
				Messaging_Messages.Record message = alMessages.get(position);
				TextView tvDateTitle = holder.mItemView.findViewById(R.id.tvDateTitle);
				LinearLayout llMsgContainer = holder.mItemView.findViewById(R.id.llMsgContainer);
				LinearLayout llMsg = holder.mItemView.findViewById(R.id.llMsg);
				TextView tvMessageFrom = holder.mItemView.findViewById(R.id.tvMessageFrom);
				TextView tvMessage = holder.mItemView.findViewById(R.id.tvMessage);
				TextView tvTime1 = holder.mItemView.findViewById(R.id.tvTime1);
				TextView tvTime2 = holder.mItemView.findViewById(R.id.tvTime2);
				TextView tvChatWarning = holder.mItemView.findViewById(R.id.tvChatWarning);
				holder.mItemView.findViewById(R.id.cvMessageRef).setVisibility(View.GONE);
				holder.mItemView.findViewById(R.id.imgPlay).setVisibility(View.GONE);
				holder.mItemView.findViewById(R.id.sbAudio).setVisibility(View.GONE);

				tvMessage.setText(message.MSG_TEXT);
				Date time = DateUtils.getDateTime(message.MSG_TIME);
				tvTime1.setText(DateUtils.getLocalTime(time));
				tvTime2.setText(tvTime1.getText());

				// A date title opens each day.
				Date previous = position > 0 ? DateUtils.getDateTime(alMessages.get(position - 1).MSG_TIME) : null;
				if (time != null && (previous == null || !DateUtils.sameDay(time, previous))) {
					tvDateTitle.setText(DateUtils.getLocalDate(time));
					tvDateTitle.setVisibility(View.VISIBLE);
				} else tvDateTitle.setVisibility(View.GONE);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMsg.getLayoutParams();
				tvChatWarning.setVisibility(View.GONE);
				if ("OUT".equals(message.MSG_DIRECTION)) {
					int res = R.drawable.receipt_unsent;
					switch (message.MSG_STATUS == null ? "" : message.MSG_STATUS) {
						case "S": res = R.drawable.receipt_sent; break;
						case "D": res = R.drawable.receipt_received; break;
						case "R":
						case "C": res = R.drawable.receipt_read; break;
					}
					tvTime2.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
					tvTime1.setVisibility(View.GONE);
					tvTime2.setVisibility(View.VISIBLE);
					tvMessageFrom.setVisibility(View.GONE);
					llMsg.setBackgroundResource(R.drawable.message_bubble_sent);
					params.gravity = Gravity.RIGHT;
					llMsgContainer.setPadding(50, 0, 0, 0);

					// Sent to several: how many of them have not read it yet.
					if (CHAT_MODE != 1) {
						int unread = messaging.messagingMessages.getChatWarnings(message.CHAT_ID, message.ID);
						if (unread > 0) {
							tvChatWarning.setText(getResources().getQuantityString(R.plurals.msg_chat_unread_by, unread, unread));
							tvChatWarning.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// A message not yet read shows the new mark.
					tvTime1.setCompoundDrawablesWithIntrinsicBounds("D".equals(message.MSG_STATUS) ? R.drawable.receipt_new : 0, 0, 0, 0);
					tvTime1.setVisibility(View.VISIBLE);
					tvTime2.setVisibility(View.GONE);
					// Who wrote it matters where several can write.
					tvMessageFrom.setText(TextUtils.isEmpty(message.MNAME) ? message.MNUMBER : message.MNAME);
					tvMessageFrom.setVisibility(CHAT_MODE != 1 ? View.VISIBLE : View.GONE);
					llMsg.setBackgroundResource(R.drawable.message_bubble_received);
					params.gravity = Gravity.LEFT;
					llMsgContainer.setPadding(0, 0, 50, 0);
				}
				llMsg.setLayoutParams(params);
			} catch (Exception ex) {
				Log.e("onBindView", ex.toString());
			}
		}

		@Override
		public void onClick(RecyclerListAdapter adapter, View view, int position) {
		}

		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
			return false;
		}

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			return false;
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
			return false;
		}
	};

	private void initMessagesList() {
		try {
			alMessages = new ArrayList<>();
			raMessages = new RecyclerListAdapter<>(context, rvMessages, R.layout.ja_lv_messaging_messages, alMessages, null, mBinder);
			// Chat rows have no separator lines.
			rvMessages.removeItemDecoration(raMessages.mDividerItemDecoration);
		} catch (Exception ex) {
			Log.e("initMessagesList", ex.toString());
		}
	}

	/**
	 * Reloads the chat and its messages and marks the incoming ones read. Service_SMS calls it on
	 * the UI thread after a send.
	 */
	public void refreshWindow() {
		try {
			alMessages.clear();
			if (CHAT_ID > 0 && messaging.openMessagingChat(CHAT_ID)) {
				Messaging_Chats.Record.copy(messaging.getMessagingChat(), mChat);
				CHAT_MODE = Messaging_Chats.getChatMode(mChat.CHAT_MODE);
				CHAT_GRP_ID = mChat.GRP_ID;
				setTitle(mChat.CHAT_NAME);

				messaging.messagingMessages.markRead(CHAT_ID);
				messaging.messagingMessages.openChatMessages(CHAT_ID, true);
				for (Messaging_Messages.Record record : messaging.messagingMessages.recordsList) {
					// A message sent to several members is kept once per member; the first copy
					// (MSG_ID 0) stands for all of them.
					if (record.MSG_ID == 0) alMessages.add(record);
				}
			} else {
				// No chat yet: the first message makes it.
				CHAT_ID = 0;
				mChat.clear();
				setTitle(TO_NAME.isEmpty() ? TO_NUMBER : TO_NAME);
			}
			raMessages.notifyDataSetChanged();
			if (alMessages.size() > 0) rvMessages.scrollToPosition(alMessages.size() - 1);

			rvMessages.setVisibility(alMessages.size() > 0 ? View.VISIBLE : View.GONE);
			tvNoRecords.setVisibility(alMessages.size() > 0 ? View.GONE : View.VISIBLE);

			// A stopped conference chat takes no more messages; a new chat needs someone to go to.
			boolean canSend = CHAT_ID > 0 ? !("C".equals(mChat.CHAT_MODE) && !mChat.IS_ACTIVE) : !(TO_NUMBER.isEmpty() && TO_TOKEN.isEmpty());
			llCompose.setVisibility(canSend ? View.VISIBLE : View.GONE);
		} catch (Exception ex) {
			Log.e("refreshWindow", ex.toString());
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnSendMessage) sendMessage();
	}

	/**
	 * Queues the typed message for every active member of the chat (the chat's contact group is
	 * brought up to date first) and has it sent at once. The text stays when nothing was queued.
	 */
	private void sendMessage() {
		try {
			String text = edCompose.getText().toString().trim();
			if (text.isEmpty()) {
				MsgHelper.ToastIt(R.string.msg_empty_message);
				return;
			}
			String msgMode = Pref.init(context).getString("MESSAGING_DEFAULT", "JAM");
			String msgTry = Pref.init(context).getString("MESSAGING_DEFAULT_ALT", "JAM");

			ArrayList<Messaging_Members.Record> members = new ArrayList<>();
			int chatID;
			if (CHAT_ID > 0) {
				if (CHAT_GRP_ID > 0) {
					ContactGroupMembers groupMembers = new ContactGroupMembers(context, Db);
					if (groupMembers.openChildren(CHAT_GRP_ID))
						messaging.refreshMembers(CHAT_ID, groupMembers.recordsList);
				}
				messaging.openMessagingMembers(CHAT_ID);
				Messaging.mergeMembersLists(messaging.getMessagingMembers(), members);
				chatID = messaging.sendAMessageTo(CHAT_ID, CHAT_GRP_ID, members, mChat.CHAT_NAME, "", "", text,
						CHAT_GRP_ID > 0 ? "G" : "M", CHAT_GRP_ID, msgMode, msgTry, true);
			} else {
				chatID = messaging.sendAMessageTo(0, 0, members, TO_NAME.isEmpty() ? TO_NUMBER : TO_NAME, TO_NUMBER, TO_TOKEN, text,
						"M", 0, msgMode, msgTry, true);
			}

			// As SMS (the SMS app took it) nothing is stored and 0 comes back; the text was sent
			// all the same.
			if (chatID > 0 || "SMS".equals(msgMode)) {
				edCompose.setText("");
				hideFocus(edCompose);
			}
			if (chatID > 0) {
				CHAT_ID = chatID;
				getIntent().putExtra("CHAT_ID", CHAT_ID);
			}
			setResult(RES_REFRESH, getIntent());
			refreshWindow();
		} catch (Exception ex) {
			Log.e("sendMessage", ex.toString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The chats list reloads on this result.
			setResult(RES_REFRESH, getIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(RES_REFRESH, getIntent());
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (thisObject == this) thisObject = null;
		super.onDestroy();
	}
}
