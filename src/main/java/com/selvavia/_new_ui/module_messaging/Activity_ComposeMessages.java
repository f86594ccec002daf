/*
 * Lets the user write a text message for a to-do task or a contact group, choose a main and a
 * fallback messaging mode, and then either queue it for sending or hand the text back to the
 * caller. onCreate fills the message and both modes from the task record, or from saved
 * preferences when there is no task. Each mode field keeps its stored code in its tag and a
 * readable label in its text. The static mAfterDialog callback is told whether the screen ended by
 * sending or by backing out, and it is cleared in onDestroy.
 */
package main.java.com.selvavia._new_ui.module_messaging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;

public class Activity_ComposeMessages extends ActivityEx implements View.OnClickListener {
	private EditText edMessage, edMessagingMode, edMessagingAlt; private int TASK_ID, GRP_ID;
	private Button btnTemplateSave, btnTemplateSelect; private TextView tvTextCount;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags are set before setContentView so the screen wakes and shows over the
		// keyguard. The two extra calls run only when PermissionManager.is27() returns true.
		if (getIntent().getBooleanExtra("LOCK_SCREEN", false)) {
			// Make us appear on top of the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			if(PermissionManager.is27()) {
				setShowWhenLocked(true);
				setTurnScreenOn(true);
			}
		}

		setContentView(R.layout.activity_compose_messages);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing extra gives 0, which sendSMS and the record lookup treat as no task or no
		// group.
		TASK_ID = getIntent().getIntExtra("TASK_ID", 0);
		GRP_ID = getIntent().getIntExtra("GRP_ID", 0);
		btnTemplateSave = findViewById(R.id.btnTemplateSave);
		btnTemplateSelect = findViewById(R.id.btnTemplateSelect);
		tvTextCount = findViewById(R.id.tvTextCount);
		edMessage = findViewById(R.id.edMessage);
		edMessagingMode = findViewById(R.id.edMessagingMode);
		edMessagingAlt = findViewById(R.id.edMessagingAlt);
		edMessagingMode.setOnClickListener(this);
		edMessagingAlt.setOnClickListener(this);
		btnTemplateSave.setOnClickListener(this);
		btnTemplateSelect.setOnClickListener(this);
		ToDo td = new ToDo(context, Db);
		// The task record is read only for a positive id that opens. If it does not open, the
		// preference defaults are used, so an unknown id behaves like a new message.
		if (TASK_ID > 0 && td.openToDo(TASK_ID)) {
			edMessage.setText(td.record().getAsString("TASK_NOTE"));
			edMessagingMode.setTag(td.record().getAsString("MSG_MODE"));
			edMessagingAlt.setTag(td.record().getAsString("MSG_TRY"));
		} else {
			// The main mode and the fallback mode both default to "JAM" when no preference is
			// saved.
			edMessagingMode.setTag(Pref.init(context).getString("MESSAGING_DEFAULT", "JAM"));
			edMessagingAlt.setTag(Pref.init(context).getString("MESSAGING_DEFAULT_ALT", "JAM"));
		}
		// Both tags were set just above, and getTag().toString() needs them to be non-null.
		edMessagingMode.setText(Lang.altVal(context, R.array.messaging_mode_values, R.array.messaging_mode_list, edMessagingMode.getTag().toString(), R.string.label_message_mode));
		edMessagingAlt.setText(Lang.altVal(context, R.array.messaging_alt_values, R.array.messaging_alt_list, edMessagingAlt.getTag().toString(), R.string.label_messaging_try_when_available));

		// The watcher fires only on later edits, so the starting length is shown here. The setText
		// for shared text further down does fire the watcher, and the count updates then.
		tvTextCount.setText(String.valueOf(edMessage.getText().length()));
		edMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				tvTextCount.setText(String.valueOf(edMessage.getText().length()));
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// In pick mode only the text is returned, so the mode fields are hidden.
		if (getIntent().getBooleanExtra("PICK_CONTENT", false)) {
			edMessagingMode.setVisibility(View.GONE);
			edMessagingAlt.setVisibility(View.GONE);
		}

		// Shared text replaces any note loaded from the task. An empty extra leaves the loaded
		// note in place.
		if (getIntent().hasExtra(Intent.EXTRA_TEXT) && !TextUtils.isEmpty(getIntent().getStringExtra(Intent.EXTRA_TEXT))) {
			edMessage.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
		}
		// The cursor goes to the end, so a template picked next is appended unless the user moves
		// it.
		edMessage.setSelection(edMessage.getText().length());
	}

	@Override public void onClick(View v) {
		// Any exception from a click handler is logged and dropped, so the screen stays open.
		try {
			switch (v.getId()) {
				case R.id.edMessagingMode:
					showMessagingModeList();
					break;
				case R.id.edMessagingAlt:
					showMessagingAltList();
					break;
				case R.id.btnTemplateSelect:
					Bundle b = new Bundle();
					b.putBoolean("TAP_TO_SELECT", true);
					// Request code REQ_TEMPLATE must match the check in onActivityResult.
					startActivity(Activity_Templates.class, REQ_TEMPLATE, b);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}

	private void showMessagingModeList() {
		// keys holds the labels and vals the codes, and they are matched by index. The item that
		// matches the current tag is preselected, and a pick updates the label and the tag
		// together.
		final String[] keys = Lang.getStringArray(context, R.array.messaging_mode_list);
		final String[] vals = Lang.getStringArray(context, R.array.messaging_mode_values);
		new AlertDialog.Builder(context)
				.setTitle(R.string.msg_pref_messaging_dflt)
				.setSingleChoiceItems(keys, Lang.posOf(context, R.array.messaging_mode_values, edMessagingMode.getTag().toString()), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						edMessagingMode.setText(keys[which]);
						edMessagingMode.setTag(vals[which]);
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); } })
				.show();
	}

	private void showMessagingAltList() {
		// This is the same pattern for the fallback mode, using the alt arrays and the alt field's
		// tag.
		final String[] keys = Lang.getStringArray(context, R.array.messaging_alt_list);
		final String[] vals = Lang.getStringArray(context, R.array.messaging_alt_values);
		new AlertDialog.Builder(context)
				.setTitle(R.string.msg_pref_messaging_dflt)
				.setSingleChoiceItems(keys, Lang.posOf(context, R.array.messaging_alt_values, edMessagingAlt.getTag().toString()), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						edMessagingAlt.setText(keys[which]);
						edMessagingAlt.setTag(vals[which]);
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); } })
				.show();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ja_menu_send_close, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_send_now:
				// In pick mode nothing is queued. The trimmed text goes back on the launching
				// intent as EXTRA_TEXT with RESULT_OK.
				if (getIntent().getBooleanExtra("PICK_CONTENT", false)) {
					hideFocus(edMessage);
					getIntent().putExtra(Intent.EXTRA_TEXT, edMessage.getText().toString().trim());
					setResult(RESULT_OK, getIntent());
					finish();
				} else sendSMS();
				break;
			case android.R.id.home:
			// The home and close actions both go through onBackPressed, so the callback gets
			// false.
			case R.id.action_close:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendSMS() {
		try {
			// A task id takes priority over a group id. If neither is positive, nothing is queued,
			// yet the callback still gets true and the screen closes.
			String msg = edMessage.getText().toString().trim();
			if (TASK_ID > 0) {
				Reminder.saveToDoMessageToQueue(context, Db, TASK_ID, msg, edMessagingMode.getTag().toString(), edMessagingAlt.getTag().toString(), false);
			} else if (GRP_ID > 0) {
				// The group id is passed twice, together with the type "G".
				Reminder.saveGroupMessageToQueue(context, Db, GRP_ID, "G", GRP_ID, msg, edMessagingMode.getTag().toString(), edMessagingAlt.getTag().toString(), false);
			}
			if (mAfterDialog != null) mAfterDialog.run(true);
			try {
				// A failure in the immediate send is ignored because the message is already
				// queued, so the screen still closes.
				Reminder.sendAutomaticMessages(context);
			} catch (Exception ex) {}
			finish();
		} catch (Exception e) {
			Log.e("completeAction", e.toString());
			// If queueing fails, the callback gets false and the screen stays open for another
			// try.
			if(mAfterDialog != null) mAfterDialog.run(false);

		}
	}

	public interface AfterDialog {
		void run(boolean ok);
	}

	/**
	 * The field is static and set from outside, so it reaches whichever instance finishes first.
	 * Clearing it in onDestroy stops a later screen from reusing it.
	 */
	public static AfterDialog mAfterDialog;

	@Override
	public void onBackPressed() {
		// The callback learns of a cancel before the screen finishes.
		if(mAfterDialog != null) mAfterDialog.run(false);
		finish();
	}

	@Override
	protected void onDestroy() {
		hideFocus(edMessage);
		mAfterDialog = null;
		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_TEMPLATE && resultCode == RESULT_OK) {
			// The chosen template text goes in at the cursor rather than replacing the message.
			edMessage.getText().insert(edMessage.getSelectionStart(), data.getStringExtra("MESSAGE_TEXT"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
