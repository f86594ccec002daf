/*
 * Shows the user's messaging chats in a fast-scroll list, with an optional filter bar that narrows
 * them by contact group and by name or number. onCreate builds the Messaging helper and presets
 * the filters from any search extras in the launching intent. It then creates the adapter over
 * alMessages and loads the list. refreshList is the single reload path: it re-queries through
 * messaging and refills alMessages, the list the binder reads by position. A tap opens a chat, a
 * long press offers deletion, and results coming back to onActivityResult can update the group
 * filter or trigger a reload.
 */
package main.java.com.selvavia._new_ui.module_messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Messaging_Chats;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.preferences.PreferenceFragmentMessaging;
import main.java.com.selvavia._new_ui.preferences.Preferences;

public class Activity_Messaging_Chats extends ActivityEx {
	/**
	 * Holds this instance once onCreate has finished and is set back to null in onDestroy, so
	 * other code can reach the live screen, for example to call refreshList.
	 */
	public static Activity_Messaging_Chats thisObject;

	LinearLayout llFilters;
	FastScrollRecyclerView rvMessages;
	RecyclerListAdapter<Messaging_Chats.Record> raMessages;
	/**
	 * Backing list shared by the adapter and the binder; refreshList clears and refills this same
	 * object rather than replacing it, so the adapter keeps a valid reference.
	 */
	ArrayList<Messaging_Chats.Record> alMessages;
	TextView tvNoRecords;
	Messaging messaging;
	Button btnContactGroups;
	EditText edNameOrNumber;
	ImageButton btnFilter, btnClearFilter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messaging_chats);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		messaging = new Messaging(this, Db);

		llFilters = findViewById(R.id.llFilters);
		btnContactGroups = findViewById(R.id.btnContactGroups);
		edNameOrNumber = findViewById(R.id.edNameOrNumber);
		btnFilter = findViewById(R.id.btnFilter);
		btnClearFilter = findViewById(R.id.btnClearFilter);

		rvMessages = findViewById(R.id.rvMessages);
		tvNoRecords = findViewById(R.id.tvNoRecords);

		// The filter bar opens only when the launcher passed a group or a number. The group id is
		// kept as a string tag, where "0" means no group; for example SEARCH_GRP_ID 7 becomes tag
		// "7".
		if(getIntent().hasExtra("SEARCH_GRP_ID") || getIntent().hasExtra("SEARCH_NUMBER")) {
			llFilters.setVisibility(View.VISIBLE);
			if(getIntent().hasExtra("SEARCH_GRP_ID")) {
				btnContactGroups.setTag(String.valueOf(getIntent().getIntExtra("SEARCH_GRP_ID", 0)));
				btnContactGroups.setText(getIntent().getStringExtra("SEARCH_GRP_NAME"));
			} if(getIntent().hasExtra("SEARCH_NUMBER")) {
				edNameOrNumber.setText(getIntent().getStringExtra("SEARCH_NUMBER"));
			}
		} initChatsList(); refreshList(); thisObject = this;

		Activity_Login.checkPhoneWarningAndShow(context, 3);
	}

	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder()
	{
		@Override public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
			try {
				TextView tvSender = holder.mItemView.findViewById(R.id.tvSender);
				TextView tvTime = holder.mItemView.findViewById(R.id.tvTime);
				TextView tvMessage = holder.mItemView.findViewById(R.id.tvMessage);
				TextView tvCount = holder.mItemView.findViewById(R.id.tvCount);

				tvSender.setText(alMessages.get(position).CHAT_NAME);
				tvTime.setText(DateUtils.getLocalDateTime(alMessages.get(position).LAST_TIME));

				// Badge rule: a count of zero or less hides the badge, 1 to 99 shows the number,
				// and anything above shows "99", so 150 unread reads "99".
				if(alMessages.get(position).UNREAD > 0) {
					tvCount.setVisibility(View.VISIBLE);

					if(alMessages.get(position).UNREAD > 99)
						tvCount.setText("99");
					else if(alMessages.get(position).UNREAD > 0)
						tvCount.setText(String.valueOf(alMessages.get(position).UNREAD));
				} else tvCount.setVisibility(View.GONE);

				// Shows at most the first 255 characters of the latest message, so a 300-character
				// message is cut to 255.
				String message = alMessages.get(position).LAST_MESSAGE;
				tvMessage.setText(message.length() > 255 ? message.substring(0, 255) : message);
			} catch(Exception ex) {
				Log.e("onItemView", ex.toString());
			}
		}

		// Passes the chat's mode, id and group id. Request 100 has no branch of its own in
		// onActivityResult; the list reloads only if the result code is RES_REFRESH.
		@Override public void onClick(RecyclerListAdapter adapter, View view, int position) {
			Intent intent = new Intent(context, Activity_Messaging_Messages.class);
			intent.putExtra("CHAT_MODE", Messaging_Chats.getChatMode(alMessages.get(position).CHAT_MODE));
			intent.putExtra("CHAT_ID", alMessages.get(position).ID);
			intent.putExtra("CHAT_GRP_ID", alMessages.get(position).GRP_ID);

			startActivityForResult(intent, 100);
		}

		// position is final so the dialog callback deletes the row that was long-pressed;
		// returning true consumes the long press.
		@Override public boolean onLongClick(RecyclerListAdapter adapter, View view, final int position) {
			new AlertDialog.Builder(context).setItems(new String[]{
							Lang.getString(context, R.string.action_delete)},
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							confirmAndDelete(position);
						}
					}).setNeutralButton(R.string.action_cancel, null)
					.show(); return true;
		}

		// Returning false here and in onItemDismiss refuses drag-to-move and swipe-to-dismiss.
		@Override public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			return false;
		}

		@Override public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
			return false;
		}
	};

	private void initChatsList() {
		try {
			alMessages = new ArrayList<Messaging_Chats.Record>();

			raMessages = new RecyclerListAdapter<Messaging_Chats.Record>
					(Activity_Messaging_Chats.this, rvMessages, R.layout.ja_lv_messaging_chats, alMessages, null, mBinder);
		} catch(Exception ex) {
			Log.e("initChatsList", ex.toString());
		}
	}

	private void confirmAndDelete(int position) {
		try {
			// The Runnable reloads the list once the chat is deleted, so the removed row
			// disappears.
			messaging.deleteChat(alMessages.get(position).ID, true, new Runnable() {
				@Override public void run() {
					refreshList();
				}
			});
		} catch(Exception ex) {
			Log.e("initMessages", ex.toString());
		}
	}

	public void refreshList() {
		try {
			alMessages.clear();
			// The scroll position is saved before reloading and restored afterwards, so the view
			// does not jump back to the top.
			Parcelable scrollState = rvMessages.getLayoutManager() != null ? rvMessages.getLayoutManager().onSaveInstanceState() : null;
			String contactGroup = "", nameOrNumber = "";

			// Filters apply only while the bar is visible, so a hidden bar gives empty filter
			// strings and an unfiltered list. A tag of "7" becomes the clause " WHERE
			// MC.GRP_ID='7' ".
			if(llFilters.getVisibility() == View.VISIBLE) {
				if(!btnContactGroups.getTag().toString().equals("0"))
					contactGroup = " WHERE MC.GRP_ID='" + btnContactGroups.getTag().toString() + "' ";
				nameOrNumber = edNameOrNumber.getText().toString().trim();
			}

			messaging.openMessagingChatsWithFilter(contactGroup, nameOrNumber);
			// The fresh query result is merged into alMessages, the list the binder reads.
			raMessages.mergeLists(messaging.getMessagingChats(), alMessages);
			raMessages.notifyDataSetChanged();
			if(scrollState != null) rvMessages.getLayoutManager().onRestoreInstanceState(scrollState);

			// Shows either the list or the empty-state label, depending on whether any rows came
			// back.
			rvMessages.setVisibility(alMessages.size() > 0 ? View.VISIBLE : View.GONE);
			tvNoRecords.setVisibility(alMessages.size() > 0 ? View.GONE : View.VISIBLE);
		} catch(Exception ex) {
			Log.e("refreshList", ex.toString());
		}
	}

	public void onClick(View view) {
		try {
			switch(view.getId()) {
				case R.id.btnFilter:
					refreshList();
					break;

				case R.id.btnClearFilter:
					// Clearing works in two steps. The first press resets the group and the text
					// without reloading. A press when both are already empty hides the bar and
					// reloads the full list.
					if(edNameOrNumber.getText().toString().equals("") && btnContactGroups.getTag().toString().equals("0")) {
						llFilters.setVisibility(View.GONE);
						refreshList();
					} else {
						btnContactGroups.setTag("0");
						btnContactGroups.setText(R.string.label_contact_groups);
						edNameOrNumber.setText("");
					} break;

				case R.id.btnContactGroups:
					Intent intent = new Intent(this, Activity_ContactGroups.class);
					intent.putExtra("VIEW_MODE", 0);
					// The picked group comes back to onActivityResult under REQ_PICK_GROUPS.
					startActivityForResult(intent, REQ_PICK_GROUPS);
					break;
			}
		} catch(Exception ex) {
			Log.e("onClick", ex.toString());
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ja_menu_messaging_chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up returns RES_CANCEL with the launching intent to the caller.
				setResult(RES_CANCEL, getIntent());
				finish(); break;

			case R.id.action_filter:
				// Hiding the bar reloads the unfiltered list at once. Showing it does not reload
				// until the Filter button is pressed.
				llFilters.setVisibility(llFilters.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				if(llFilters.getVisibility() == View.GONE)
					refreshList();
				break;

			case R.id.action_preferences:
				Intent preferencesIntent = new Intent(this, Preferences.class);
				preferencesIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragmentMessaging.class.getName());
				preferencesIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				startActivity(preferencesIntent);
				break;
		}
		// Every item, handled here or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onDestroy() {
		thisObject = null; super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQ_PICK_GROUPS is the request sent by btnContactGroups; the chosen group is stored as the tag and
		// takes effect on the next refresh.
		if(requestCode == REQ_PICK_GROUPS && resultCode == Activity.RESULT_OK) {
			btnContactGroups.setText(data.getStringExtra("NAME"));
			btnContactGroups.setTag(String.valueOf(data.getIntExtra("ID", 0)));
		} else if(resultCode == RES_REFRESH) refreshList(); super.onActivityResult(requestCode, resultCode, data);
	}
}
