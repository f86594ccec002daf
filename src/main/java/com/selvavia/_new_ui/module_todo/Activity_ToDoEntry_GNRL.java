/*
 * Drives a single form for creating, viewing, editing or sending a to-do record. onCreate reads
 * the "ID" and "EDIT" extras, binds the widgets and calls refreshScreen. refreshScreen picks edit
 * or view mode, sets up attachments and then fills the fields through refreshView, either from an
 * intent parcel, from the stored record, or from defaults. Hidden values live in view tags: the
 * type code, the asset or place ID, the contact URI or group ID, and the repeat, interval and
 * messaging codes. updateViewForType uses the type tag to show or hide sections. Dialogs and child
 * activities report back through onActivityResult by request code, and isContentChanged marks
 * unsaved edits. saveToDo checks the form and then returns the record as a result, queues it as a
 * message, or saves it.
 */
package main.java.com.selvavia._new_ui.module_todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.attachment_helper.AttachmentHelper_OLD;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetPick;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_GroupsMembers;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_myplaces.Activity_MyPlacePick;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList;

public class Activity_ToDoEntry_GNRL extends ActivityEx {
	/**
	 * Static handle to the live instance. onCreate sets it and onDestroy clears it, so it is null
	 * whenever no instance exists.
	 */
	public static Activity_ToDoEntry_GNRL activityToDoEntryGNRL;
	/**
	 * Row ID from the "ID" extra. A value of 0 or less means a new to-do. That forces edit mode in
	 * refreshScreen and turns on the new-record-only rules, such as copying event date and time
	 * picks into the reminder fields.
	 */
	private int RECORD_ID = 0;
	private EditText edToDoType, edSource, edName, edEventDate, edEventTime, edNotes,edRepeatTask;
	private EditText edReminderDate, edReminderTime, edRemindInDays, edRemindInInterval, edSendTo;
	private EditText edTaskInterval,edMessagingMode, edMessagingAlt, edTabAttachments;	
	private ImageButton imgbtnClearName, imgbtnContact, imgbtnCallLog, imgbtnContactGrp, btnInsertTemplate;
	private ImageButton btnSendToClear, btnSendToContact, btnSendToCallLog, btnSendToContactGrp;
	private TextInputLayout tilSource, tilTaskInterval, tilEventDate, tilEventTime, tilNotes, tilReminderDate, tilReminderTime,tilRemindInDays,tilRemindInInterval;
	private LinearLayout llReminderDateTime, llContactOptions,llMessageOptions,llAttachmentsContainer;
	private SwitchCompat swReminderEnabled,swVoiceModeEnabled, swReminderPopupEnabled;
	private RadioGroup rgMessageType;
	private RadioButton rbMsgTypeSMS,rbMsgTypeWA, rbMsgTypeCall, rbMsgTypeMail;
	/**
	 * Unsaved-edit flag. TextWatchers, pickers and result handlers set it. refreshView clears it
	 * after filling the fields, because its setText calls fire the watchers. onBackPressed uses it
	 * to choose between confirmCancel and finishing straight away.
	 */
	private boolean isContentChanged = false;
	private ScrollView svMain;
	/**
	 * Whether the form accepts input. refreshScreen sets it. onEditClick, the contact-button
	 * visibility rules, setValuesFromToDo and attachmentHelper all read it.
	 */
	public boolean EditMode = false;
	/**
	 * Menu stored by onCreateOptionsMenu so that refreshScreen can swap its items when switching
	 * modes. It stays null until the system first creates the menu.
	 */
	private Menu mainMenu = null;
	/**
	 * Record being shown, with its reminder and attachments. refreshView may replace it with a
	 * parcelled copy, and saveToDo writes the form back into it.
	 */
	private ToDo toDo;
	Settings setting;
	/**
	 * Contact resolved for the name field. It is replaced with a fresh, empty ContactData when the
	 * name is cleared or a group is picked. saveToDo prefers its getUri() over edName's tag.
	 */
	private ContactData contactData;
	AttachmentHelper_OLD<ContentValues> attachmentHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityToDoEntryGNRL = this;
		// When opened from a reminder, the window flags keep the screen on, show it above the lock
		// screen and dismiss the keyguard. When PermissionManager.is27() holds, setShowWhenLocked
		// and setTurnScreenOn are called as well.
		if (getIntent().getBooleanExtra("FROM_REMINDER",false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
			if (PermissionManager.is27()) {
				setShowWhenLocked(true);
				setTurnScreenOn(true);
			}
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.__activity_todo_entry);
		
		try {
			// These extras must be read before initViews and refreshScreen, which branch on
			// RECORD_ID and EditMode.
			RECORD_ID = getIntent().getIntExtra("ID", 0);
			EditMode = getIntent().getBooleanExtra("EDIT", false);
			toDo = new ToDo(context, Db);
			setting = new Settings(context, Db);
			// goto more options, minimize fields
			findViewById(R.id.llMoreFields).setVisibility(View.GONE);

			// initViews binds the fields that refreshScreen dereferences, so the order matters.
			// Any exception in either call is only logged, which can leave the screen partly
			// filled.
			initViews();
			
			refreshScreen(EditMode);
		} catch (Exception e) {
			Log.e("onCreate", e.toString());
		}
	}

	/**
	 * Binds every widget field and sets the starting visibility. refreshScreen and
	 * updateViewForType adjust visibility afterwards.
	 */
	private void initViews() {
		try {
			imgbtnContact = findViewById(R.id.imgbtnContact);
			imgbtnCallLog = findViewById(R.id.imgbtnCallLog);
			imgbtnContactGrp = findViewById(R.id.imgbtnContactGrp);
			imgbtnClearName = findViewById(R.id.imgbtnClearName);

			btnInsertTemplate = findViewById(R.id.btnInsertTemplate);
			edToDoType = findViewById(R.id.edToDoType);
			edSource = findViewById(R.id.edSource);
			edName = findViewById(R.id.edName);
			edEventDate = findViewById(R.id.edEventDate);
			edEventTime = findViewById(R.id.edEventTime);
			edRepeatTask = findViewById(R.id.edRepeatTask);
			edReminderDate = findViewById(R.id.edReminderDate);
			edReminderTime = findViewById(R.id.edReminderTime);
			edTaskInterval = findViewById(R.id.edTaskInterval);
			edTabAttachments = findViewById(R.id.edTabAttachments);
			edNotes = findViewById(R.id.edNotes);
			edMessagingMode = findViewById(R.id.edMessagingMode);
			edMessagingAlt = findViewById(R.id.edMessagingAlt);
			
			swReminderEnabled = findViewById(R.id.swReminderEnabled);
			swVoiceModeEnabled = findViewById(R.id.swVoiceModeEnabled);
			swReminderPopupEnabled = findViewById(R.id.swReminderPopupEnabled);
			
			tilSource = findViewById(R.id.tilSource);
			tilTaskInterval = findViewById(R.id.tilTaskInterval);
			tilEventDate = findViewById(R.id.tilEventDate);
			tilEventTime = findViewById(R.id.tilEventTime);
			tilNotes = findViewById(R.id.tilNotes);

			llContactOptions = findViewById(R.id.llContactOptions);
			llReminderDateTime = findViewById(R.id.llReminderDateTime);
			llAttachmentsContainer = findViewById(R.id.llAttachmentsContainer);
			llMessageOptions = findViewById(R.id.llMessageOptions);
			svMain = findViewById(R.id.svMain);

			tilReminderDate = findViewById(R.id.tilReminderDate);
			tilReminderTime = findViewById(R.id.tilReminderTime);
			tilRemindInDays = findViewById(R.id.tilRemindInDays);
			tilRemindInInterval = findViewById(R.id.tilRemindInInterval);
			edRemindInDays = findViewById(R.id.edRemindInDays);
			edRemindInInterval = findViewById(R.id.edRemindInInterval);

			rgMessageType = findViewById(R.id.rgMessageType);
			rbMsgTypeSMS = findViewById(R.id.rbMsgTypeSMS);
			rbMsgTypeWA = findViewById(R.id.rbMsgTypeWA);
			rbMsgTypeCall = findViewById(R.id.rbMsgTypeCall);
			rbMsgTypeMail = findViewById(R.id.rbMsgTypeMail);

			edSendTo = findViewById(R.id.edSendTo);
			btnSendToClear = findViewById(R.id.btnSendToClear);
			btnSendToContact = findViewById(R.id.btnSendToContact);
			btnSendToCallLog = findViewById(R.id.btnSendToCallLog);
			btnSendToContactGrp = findViewById(R.id.btnSendToContactGrp);
			
			imgbtnClearName.setVisibility(View.GONE);
			tilSource.setVisibility(View.GONE);
			tilTaskInterval.setVisibility(View.GONE);
			llReminderDateTime.setVisibility(View.GONE);
			svMain.setVisibility(View.VISIBLE);
			llAttachmentsContainer.setVisibility(View.GONE);
			
			swVoiceModeEnabled.setVisibility(View.GONE);
			// Reads the inherited settings object, not the setting field created in onCreate. The
			// popup switch shows only when REMINDER_POPUP is false; with its default of true it
			// stays hidden.
			swReminderPopupEnabled.setVisibility( (!settings.getSettingBoolean("REMINDER_POPUP", true))?View.VISIBLE:View.GONE);
		} catch (Exception e) {
			Log.e("initViews", e.toString());
		}
	}
	
	/**
	 * An EDIT request, or any record ID of 0 or less, gives edit mode with the save/cancel menu;
	 * otherwise the screen is in view mode with edit/delete/close. For example, RECORD_ID 0 with
	 * EDIT false still opens in edit mode.
	 */
	private void refreshScreen(boolean EDIT) {
		int MENU_ID;
		 if ( (EDIT)  || RECORD_ID <= 0) {
			EditMode = true;
			MENU_ID = R.menu.ja_menu_save_cancel;
			initEditScreen();
		} else {
			EditMode = false;
			MENU_ID = R.menu.ja_menu_edit_delete_close;
			initViewScreen();
		}
		
		// On the first call, from onCreate, no menu exists yet. onCreateOptionsMenu later inflates
		// it using the same RECORD_ID and EditMode test.
		if (mainMenu != null) {
			mainMenu.clear();
			getMenuInflater().inflate(MENU_ID, mainMenu);
		}
		
		svMain.setVisibility(View.VISIBLE);
		llAttachmentsContainer.setVisibility(View.GONE);
		findViewById(R.id.imgContactGroup).setVisibility(View.VISIBLE);
		// refreshAttachments must come before refreshView. setValuesFromToDo clears
		// attachmentHelper.alAttachments, and the helper only exists once refreshAttachments has
		// built it.
		refreshAttachments();
		refreshView();
	}

	/**
	 * Switches the form to read-only: drops the dropdown arrows, stops text fields taking focus on
	 * touch, disables the switches and the message-type group, and lets links in the name and
	 * notes respond to taps.
	 */
	private void initViewScreen() {
		try {
			edToDoType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			edSource.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			edRepeatTask.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			edMessagingMode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			edMessagingAlt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			updateViewReadOnly(edName);
			updateViewReadOnly(edTaskInterval);
			updateViewReadOnly(edRemindInDays);
			updateViewReadOnly(edTaskInterval);
			updateViewReadOnly(edNotes);
			rgMessageType.setEnabled(false);
			swReminderEnabled.setEnabled(false);
			swVoiceModeEnabled.setEnabled(false);
			swReminderPopupEnabled.setEnabled(false);
			edName.setMovementMethod(LinkMovementMethod.getInstance());
			edNotes.setMovementMethod(LinkMovementMethod.getInstance());
			btnInsertTemplate.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("initViewScreen", e.toString());
		}
	}

	/**
	 * Touch no longer gives the field focus, so tapping does not start text editing; the view
	 * itself stays focusable.
	 */
	private void updateViewReadOnly(EditText ed) {
		ed.setFocusableInTouchMode(false); 
		ed.setFocusable(true);
	}

	/**
	 * Restores touch focus so that initEditScreen can make the field editable again.
	 */
	private void updateViewEditable(EditText ed, int inputType) {
		ed.setFocusableInTouchMode(true); 
		ed.setFocusable(true);
	}
	
	/**
	 * Switches the form to editable: adds the dropdown arrows, enables the controls, restores
	 * cursor movement, registers context menus on the name and notes, and attaches TextWatchers
	 * that flag edits.
	 */
	private void initEditScreen() {
		try {
			
			edToDoType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
			edSource.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
			edRepeatTask.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
			edMessagingMode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
			edMessagingAlt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.__more_down_white_32dp, 0);
			updateViewEditable(edName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
			updateViewEditable(edTaskInterval, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			updateViewEditable(edRemindInDays, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			updateViewEditable(edNotes, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			rgMessageType.setEnabled(true);
			swReminderEnabled.setEnabled(true);
			swVoiceModeEnabled.setEnabled(true);
			swReminderPopupEnabled.setEnabled(true);
			edName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			edNotes.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			btnInsertTemplate.setVisibility(View.GONE);
			
			registerForContextMenu(edName);
			registerForContextMenu(edNotes);

			// In edit mode, an empty name shows the contact, call log and group picker buttons.
			// Once the name has text, only the clear button shows, and each keystroke also marks
			// the form changed.
			edName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					isContentChanged = true;
					imgbtnContact.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					imgbtnCallLog.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					imgbtnContactGrp.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					imgbtnClearName.setVisibility( ((EditMode) && !edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
				}
			});
			
			edTaskInterval.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {isContentChanged = true;}
			});
			edRemindInDays.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {isContentChanged = true;}
			});
			edNotes.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {isContentChanged = true;}
			});
			// Same visibility rule as the name watcher, applied to the send-to field and its own
			// picker and clear buttons.
			edSendTo.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {
					isContentChanged = true;
					btnSendToContact.setVisibility( ((EditMode) && edSendTo.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					btnSendToCallLog.setVisibility( ((EditMode) && edSendTo.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					btnSendToContactGrp.setVisibility( ((EditMode) && edSendTo.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
					btnSendToClear.setVisibility( ((EditMode) && !edSendTo.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
				}
			});
		} catch (Exception e) {
			Log.e("initEditScreen", e.toString());
		}
	}
	
	/**
	 * The helper is built once, with the root view and the attachments tab. Later calls only push
	 * the current EditMode and redraw, so switching to edit mode carries over to the attachment
	 * controls.
	 */
	private void refreshAttachments(){
		try
		{
			if (attachmentHelper == null){
				attachmentHelper = new AttachmentHelper_OLD<ContentValues>(context, edName.getRootView(), null, edTabAttachments);
			}
			attachmentHelper.EditMode = EditMode;
			attachmentHelper.refreshAttachments();
		}
		catch(Exception e){Log.e("refreshAttachments", e.toString(), e);}
	}


	private void refreshView() {
		try {
			// Resets the source to "0" so that saveToDo sees no asset or place unless one is
			// loaded or picked.
			edSource.setTag("0");
			tilSource.setVisibility( View.GONE );
			
			contactData = new ContactData(context);

			// Send mode hides the type, attachments, voice and popup switches and the group row.
			// It shows the send-to section instead and changes the title.
			if (getIntent().getBooleanExtra("SEND", false)) {
				edToDoType.setVisibility(View.GONE);
				edTabAttachments.setVisibility(View.GONE);
				swVoiceModeEnabled.setVisibility(View.GONE);
				swReminderPopupEnabled.setVisibility(View.GONE);
				findViewById(R.id.llimgbtnContactGrp).setVisibility(View.GONE);
				findViewById(R.id.llSendToDo).setVisibility(View.VISIBLE);
				setTitle(R.string.action_send_todo);
			} else {
				setTitle(R.string.title_activity_todo);
				findViewById(R.id.llimgbtnContactGrp).setVisibility(View.VISIBLE);
				findViewById(R.id.llSendToDo).setVisibility(View.GONE);
				swVoiceModeEnabled.setVisibility(View.VISIBLE);
				swReminderPopupEnabled.setVisibility( (settings.getSettingBoolean("REMINDER_POPUP", true))?View.GONE:View.VISIBLE);
			}
			
			if ( (getIntent().getBooleanExtra("FOR_ASSET", false) || getIntent().getBooleanExtra("FOR_MYPLACES", false)) && getIntent().hasExtra("todo")) {
				ToDoParcel todoP = getIntent().getParcelableExtra("todo");
				if (todoP != null) {
					toDo = todoP.getToDo(context, Db);
					setValuesFromToDo();
				} else {
					finish();
				}
			} else if (getIntent().hasExtra("todo")) {
				ToDoParcel todoP = getIntent().getParcelableExtra("todo");
				if (todoP != null) {
					toDo = todoP.getToDo(context, Db);
					setValuesFromToDo();
				} else {
					finish();
				}
			} else if (RECORD_ID > 0) {
				if (toDo.openToDo(RECORD_ID)) {
					setValuesFromToDo();
				} else
					finish();
			} else {
				
				// New-entry switch defaults: popup from settings' REMINDER_POPUP and voice from
				// setting's REMINDER_VOICE_COMMAND, both defaulting to true.
				swReminderPopupEnabled.setChecked( settings.getSettingBoolean("REMINDER_POPUP", true)  );
				swVoiceModeEnabled.setChecked( setting.getSettingBoolean("REMINDER_VOICE_COMMAND", true)  );

				// The type field is locked when the caller fixed it with FOR_ASSET or
				// FOR_MYPLACES.
				edToDoType.setEnabled( !(getIntent().getBooleanExtra("FOR_ASSET", false) || getIntent().getBooleanExtra("FOR_MYPLACES", false)) );
				
				// Type precedence is FOR_ASSET giving ASST, then FOR_MYPLACES giving PLAC, then an
				// explicit TASK_TYPE extra, then SEND giving an empty type. Otherwise the last
				// type that saveToDo stored in Pref is used.
				if (getIntent().getBooleanExtra("FOR_ASSET", false)){
					edToDoType.setText("Asset Reminder");
					edToDoType.setTag("ASST");
				} else if (getIntent().getBooleanExtra("FOR_MYPLACES", false)){
					edToDoType.setText("My Place Events");
					edToDoType.setTag("PLAC");
				} else if (getIntent().hasExtra("TASK_TYPE")) {
					edToDoType.setTag(getIntent().getStringExtra("TASK_TYPE"));
					edToDoType.setText(getIntent().getStringExtra("TASK_TYPE_NAME"));
				} else if (getIntent().getBooleanExtra("SEND", false)) {
					edToDoType.setText("");
					edToDoType.setTag("");
				} else {
					edToDoType.setText(Pref.init(context).getString("LAST_TASK_NAME", ""));
					edToDoType.setTag(Pref.init(context).getString("LAST_TASK_TYPE", ""));
				}

				// A SOURCE extra presets the asset or place ID, stored as a string tag the same
				// way setValuesFromToDo stores it.
				if (getIntent().hasExtra("SOURCE")) {
					edSource.setTag("" + getIntent().getIntExtra("SOURCE", 0));
					edSource.setText(getIntent().getStringExtra("SOURCE_NAME"));
				}
				
				// The group goes into send-to in send mode and into the name field otherwise. A
				// GRP_ID of 0 or less leaves an empty tag, which saveToDo treats as no contact.
				if (getIntent().hasExtra("GRP_ID")) {
					int GRP_ID = getIntent().getIntExtra("GRP_ID", 0);
					if (getIntent().getBooleanExtra("SEND", false)){
						edSendTo.setTag( ((GRP_ID>0)?"" + GRP_ID:""));
						edSendTo.setText(getIntent().getStringExtra("GRP_NAME"));
					} else {
						edName.setTag( ((GRP_ID>0)?"" + GRP_ID:""));
						edName.setText(getIntent().getStringExtra("GRP_NAME"));
					}
				}
				
				// Business-card extras prefill the name as "name - phone" and the notes with the
				// description. The empty tag means no linked contact.
				if (getIntent().hasExtra("BC_NAME")) {
					edName.setTag( "" );
					edName.setText(getIntent().getStringExtra("BC_NAME")+" - "+ getIntent().getStringExtra("BC_PHONE"));
					edNotes.setText(getIntent().getStringExtra("BC_DESCRIPTION"));
				}
				
				// The default event time comes from getDateTime with an offset of 0 for TIMR and
				// 30 for other types. A DATE extra instead combines that date with the current
				// time and shifts it with addDateTime(…, 30, "M").
				Date dtSomeMinutesAhead = DateUtils.getDateTime( ((edToDoType.getTag().toString().equals("TIMR"))?0:30) );
				Date dtEventDateTime = dtSomeMinutesAhead;

				Calendar calendar = Calendar.getInstance(); //sets to current date and time by default
				if (getIntent().hasExtra("DATE")) {
					calendar.setTime(DateUtils.getDateTime(getIntent().getStringExtra("DATE") + " " + DateUtils.getTimeStr()));
					dtEventDateTime = DateUtils.addDateTime(calendar.getTime(), 30, "M");
				}
				
				this.edEventDate.setText(DateUtils.getLocalDate(dtEventDateTime));
				this.edEventTime.setText(DateUtils.getLocalTime(dtEventDateTime));
				// New-entry defaults: no repeat ("N"), remind in "1" with interval "D", a repeat
				// interval of "1", and the reminder switched on at the same date and time as the
				// event.
				this.edRepeatTask.setText(Reminder.getRepeatStr( "N" ));
				this.edRepeatTask.setTag("N");
				
				this.edRemindInDays.setText("1");
				this.edRemindInInterval.setText(Reminder.getReminderIntervalStr("D"));
				this.edRemindInInterval.setTag("D");
				
				this.tilTaskInterval.setVisibility(View.GONE);
				this.edTaskInterval.setText("1");
				
				this.swReminderEnabled.setChecked( true );
				this.edReminderDate.setText(DateUtils.getLocalDate(dtEventDateTime));
				this.edReminderTime.setText(DateUtils.getLocalTime(dtEventDateTime));
				this.llReminderDateTime.setVisibility( View.VISIBLE );

				imgbtnContact.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
				imgbtnCallLog.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
				imgbtnContactGrp.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
				// The clear button is visible exactly when the contact button is hidden while in
				// edit mode, which means a non-empty name.
				imgbtnClearName.setVisibility( ((EditMode) && (imgbtnContact.getVisibility()==View.GONE))  ? View.VISIBLE : View.GONE);
				 
				this.llContactOptions.setVisibility(View.GONE);
				// The messaging mode and fallback tags start from the stored defaults, with "JAM"
				// when no setting exists. updateViewForType later turns these tags into labels.
				edMessagingMode.setTag( setting.getSetting("MESSAGING_DEFAULT", "JAM"));
				edMessagingAlt.setTag(  setting.getSetting("MESSAGING_DEFAULT_ALT", "JAM"));
			}
			
			// updateViewForType needs the type and repeat tags set above. The flag is reset
			// afterwards because the setText calls above fired the watchers.
			updateViewForType();
			isContentChanged = false;
		} catch (Exception e) {
			Log.e("updateNotification", e.toString(), e);
		}
	}

	private void setValuesFromToDo() {

		edToDoType.setText( toDo.record().getAsString("DESCRIPTION"));
		edToDoType.setText( edToDoType.getText().toString().equals("")?"":edToDoType.getText() );
		edToDoType.setTag( toDo.record().getAsString("TASK_TYPE"));

		edToDoType.setEnabled( !(getIntent().getBooleanExtra("FOR_ASSET", false) || getIntent().getBooleanExtra("FOR_MYPLACES", false)) );
		
		// TASK_TIME must be "date time" with a space. Without the space, sDateTime[1] throws, and
		// refreshView's catch logs the exception.
		String[] sDateTime = toDo.record().getAsString("TASK_TIME").split(" ");
		Date dtEventDateTime = DateUtils.getDateTime( toDo.record().getAsString("TASK_TIME") );
		this.edEventDate.setText(DateUtils.getLocalDate(sDateTime[0]));
		this.edEventTime.setText(DateUtils.getLocalTime(sDateTime[1]));
		this.edRepeatTask.setText(Reminder.getRepeatStr( toDo.reminder.repeatFrq ));
		this.edRepeatTask.setTag(toDo.reminder.repeatFrq );
		
		// An enabled reminder is shown as an offset from the event. For example, a gap of 48 hours
		// gives diffHours 48, so the field shows the day count with "D". A gap of exactly 24 hours
		// fails the > 24 test and shows "24" with "H", and a gap of 5 hours shows "5" with "H".
		if(toDo.reminder.enabled)
		{
			Date dtRemindOnDateTime = DateUtils.getDateTime(toDo.reminder.remindOn);
			int diffDays = (int) DateUtils.diffInDaysAbs(dtEventDateTime, dtRemindOnDateTime);
			int diffHours = (int) DateUtils.diffInMinutesAbs(dtEventDateTime, dtRemindOnDateTime) / 60;
						
			if (diffDays >= 1 && diffHours > 24) {
				//show in days
				this.edRemindInDays.setText(String.valueOf(diffDays));
				this.edRemindInInterval.setText(Reminder.getReminderIntervalStr("D"));
				this.edRemindInInterval.setTag("D");		
			} else {
				//show in hours
				this.edRemindInDays.setText(String.valueOf(diffHours));
				this.edRemindInInterval.setText(Reminder.getReminderIntervalStr("H"));
				this.edRemindInInterval.setTag("H");	
			}
		}else 
		{
			// A disabled reminder shows the new-entry default of "1" with "D".
			this.edRemindInDays.setText("1");
			this.edRemindInInterval.setText(Reminder.getReminderIntervalStr("D"));
			this.edRemindInInterval.setTag("D");			
		}
		
		this.edTaskInterval.setText( String.valueOf(toDo.reminder.frqDays) );
		// The repeat interval is hidden when there is no repeat ("N"). The "C" repeat uses the
		// days-based hint, and every other repeat uses the generic hint.
		this.tilTaskInterval.setVisibility( (toDo.reminder.repeatFrq.equals("N"))?View.GONE:View.VISIBLE );
		if ( toDo.reminder.repeatFrq.equals("C") ) {
			this.tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_days));
		} else {
			this.tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_any));
		}
		
		this.swReminderEnabled.setChecked( toDo.reminder.enabled );
		this.swVoiceModeEnabled.setChecked( toDo.reminder.voice_enabled );
		this.swReminderPopupEnabled.setChecked( toDo.reminder.popup_enabled );
		Date tmpRemindOn = DateUtils.getDateTime(toDo.reminder.remindOn);
		this.edReminderDate.setText(DateUtils.getLocalDate(tmpRemindOn));
		this.edReminderTime.setText(DateUtils.getLocalTime(tmpRemindOn));
		// The reminder date and time rows appear only when the stored reminder is enabled.
		// updateViewForType may still override this for each type.
		this.llReminderDateTime.setVisibility( (toDo.reminder.enabled)?View.VISIBLE:View.GONE );
		
		edName.setText( toDo.record().getAsString("TASK_NAME"));
		// The name tag carries the stored CONTACT_URI, with null turned into "". saveToDo falls
		// back to this tag when contactData has no URI.
		edName.setTag( (toDo.record().getAsString("CONTACT_URI") == null)?"":toDo.record().getAsString("CONTACT_URI"));
		edNotes.setText( toDo.record().getAsString("TASK_NOTE"));
		
		imgbtnContact.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
		imgbtnCallLog.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
		imgbtnContactGrp.setVisibility( ((EditMode) && edName.getText().toString().equals(""))  ? View.VISIBLE : View.GONE);
		imgbtnClearName.setVisibility( ((EditMode) && (imgbtnContact.getVisibility()==View.GONE))  ? View.VISIBLE : View.GONE);
		
		// Messaging tags fall back to the saved defaults when the record has no MSG_MODE or
		// MSG_TRY.
		edMessagingMode.setTag( (toDo.record().getAsString("MSG_MODE") == null)?setting.getSetting("MESSAGING_DEFAULT", "JAM"):toDo.record().getAsString("MSG_MODE") );
		edMessagingAlt.setTag( (toDo.record().getAsString("MSG_TRY") == null)?setting.getSetting("MESSAGING_DEFAULT_ALT", "JAM"):toDo.record().getAsString("MSG_TRY"));
	
		// For ASST and PLAC records with an ASSET_ID above 0, the linked asset or place is opened
		// so the source field shows its ID tag and title. A failed open leaves the source at "0".
		if ( (TextUtils.equals(toDo.record().getAsString("TASK_TYPE"), "ASST") ) && toDo.record().getAsInteger("ASSET_ID")> 0){
			Assets assets = new Assets(context, Db);
			if (assets.openAsset(toDo.record().getAsInteger("ASSET_ID"))) {
				edSource.setTag( String.valueOf( assets.ID) );
				edSource.setText( assets.record().getAsString("ASSET_NAME"));
			}
		} else 
		if ( (TextUtils.equals(toDo.record().getAsString("TASK_TYPE"), "PLAC") ) && toDo.record().getAsInteger("ASSET_ID")> 0){
			Table_MyPlaces place = new Table_MyPlaces(); 
			if (place.open(toDo.record().getAsInteger("ASSET_ID"), Db)) {
				edSource.setTag( String.valueOf( place.getID()) );
				edSource.setText( place.getFieldPlaceTitle());
			}
		}

		// MSG_TYPE codes are 1 for SMS, 2 for WA, 3 for Mail and 4 for Call, the same mapping
		// saveToDo writes back.
		rbMsgTypeSMS.setChecked(toDo.record().getAsInteger("MSG_TYPE") == 1);
		rbMsgTypeWA.setChecked(toDo.record().getAsInteger("MSG_TYPE") == 2);
		rbMsgTypeMail.setChecked(toDo.record().getAsInteger("MSG_TYPE") == 3);
		rbMsgTypeCall.setChecked(toDo.record().getAsInteger("MSG_TYPE") == 4);

		// The helper's list is cleared before merging, so reloading the same record does not
		// duplicate attachments.
		this.attachmentHelper.alAttachments.clear();
		if (toDo.attachments.alAttachments != null){
			CustomAdapter.merge(toDo.attachments.alAttachments, attachmentHelper.alAttachments);
		}
		
		String CONTACT_URI = toDo.record().getAsString("CONTACT_URI");
		if (CONTACT_URI == null) CONTACT_URI = "";
		// An absent URI is parsed from an empty string. contactData then stays without a contact,
		// and its valid() decides the share, open and call paths later on.
		contactData.getContactData(Uri.parse(CONTACT_URI));
					

		if (EditMode) {
			llContactOptions.setVisibility(View.GONE);
		} else
		{
			// Phone numbers are looked for in the name first, then in the notes if the name has
			// none. Any numbers found show the options bar without btnOpen.
			ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(edName.getText().toString(), 10);
			if ((numbers == null) || numbers.size() == 0){
				numbers = CommunicationUtils.extractNumbers(edNotes.getText().toString(), 10);
			}
			
			if (numbers.size() > 0) {
				llContactOptions.setVisibility(View.VISIBLE);
				findViewById(R.id.btnOpen).setVisibility(View.GONE);
			} else if ((CONTACT_URI != null) && !CONTACT_URI.equals("")) {
				if (CONTACT_URI.contains("content")) {
					findViewById(R.id.btnOpen).setVisibility(View.VISIBLE);
					findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
				} else  {
					findViewById(R.id.btnShare).setVisibility(View.GONE);
					findViewById(R.id.btnOpen).setVisibility(View.VISIBLE);
				}
				llContactOptions.setVisibility(View.VISIBLE);
			} else {
				llContactOptions.setVisibility(View.GONE);
			}
		}

		updateLastView("todo_list", "LAST_VIEW", "ID", RECORD_ID);

		// Runs after the tags above are set, so the type-specific layout matches the loaded
		// record. The attachment list copied above is then redrawn.
		updateViewForType();
		refreshAttachments();
	}
	
	/**
	 * Resets every type-dependent widget to a common baseline, then the switch on the type tag
	 * adjusts it. It reads tags, so they must be set first; any exception is swallowed.
	 */
	private void updateViewForType() {
		try {
			String TASK_TYPE = edToDoType.getTag().toString();
			if (TASK_TYPE == null) TASK_TYPE = "";
			this.tilSource.setVisibility( (TASK_TYPE.equals("ASST") || TASK_TYPE.equals("PLAC"))?View.VISIBLE:View.GONE );
			// Even for ASST or PLAC, the source field stays hidden when the caller already fixed
			// the source through FOR_ASSET or FOR_MYPLACES.
			this.tilSource.setVisibility( (getIntent().getBooleanExtra("FOR_ASSET", false) || getIntent().getBooleanExtra("FOR_MYPLACES", false))?View.GONE:tilSource.getVisibility() );
			
			findViewById(R.id.llEventDates).setVisibility(View.VISIBLE);
			findViewById(R.id.tlRepeatTask).setVisibility(View.VISIBLE);
			this.tilTaskInterval.setVisibility( (edRepeatTask.getTag().toString().equals("N"))?View.GONE:View.VISIBLE );
			if (toDo.reminder.repeatFrq.equals("C")) {
				tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_days));	
			}else {
				tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_any));
			}
			this.swReminderEnabled.setVisibility( View.GONE );
			this.btnInsertTemplate.setVisibility(View.GONE);
			this.swVoiceModeEnabled.setVisibility(swVoiceModeEnabled.getVisibility());
			this.llReminderDateTime.setVisibility(View.VISIBLE);
			this.llMessageOptions.setVisibility(View.GONE);

			tilEventDate.setHint( Lang.getString(context, R.string.label_event_date) );
			edEventDate.setHint( Lang.getString(context, R.string.label_event_date) );
			tilEventTime.setHint( Lang.getString(context, R.string.label_event_time) );
			edEventTime.setHint( Lang.getString(context, R.string.label_event_time) );

			tilNotes.setHint( Lang.getString(context, R.string.label_notes) );
			
			findViewById(R.id.llimgbtnContactGrp).setVisibility(View.VISIBLE);
			tilReminderDate.setVisibility(View.VISIBLE);
			tilReminderTime.setVisibility(View.VISIBLE);
			tilRemindInDays.setVisibility(View.GONE);
			tilRemindInInterval.setVisibility(View.GONE);
			btnInsertTemplate.setVisibility(View.GONE);
			rgMessageType.setVisibility(View.GONE);
			// The WhatsApp choice appears only when StaticFxs.hasWhatsApp reports it.
			rbMsgTypeWA.setVisibility( StaticFxs.hasWhatsApp(context)? View.VISIBLE : View.GONE );
			
			switch (TASK_TYPE) {
			// TIMR has no repeat row. Its reminder is entered as an amount and an interval instead
			// of a date and time, and saveToDo turns those into a date. New records start with the
			// reminder switched off.
			case "TIMR":
				findViewById(R.id.tlRepeatTask).setVisibility(View.GONE);
				tilEventDate.setHint( Lang.getString(context, R.string.label_start_date) );
				edEventDate.setHint( Lang.getString(context, R.string.label_start_date) );
				tilEventTime.setHint( Lang.getString(context, R.string.label_time) );
				edEventTime.setHint( Lang.getString(context, R.string.label_time) );
				this.swReminderEnabled.setVisibility( View.VISIBLE );
				this.swReminderEnabled.setChecked( (RECORD_ID == 0)?false:this.swReminderEnabled.isChecked() );
				this.llReminderDateTime.setVisibility( (this.swReminderEnabled.isChecked()?View.VISIBLE:View.GONE) );
				findViewById(R.id.llimgbtnContactGrp).setVisibility(View.GONE);
				tilReminderDate.setVisibility(View.GONE);
				tilReminderTime.setVisibility(View.GONE);
				tilRemindInDays.setVisibility(View.VISIBLE);
				tilRemindInInterval.setVisibility(View.VISIBLE);
				break;
			// SMS hides the repeat and reminder controls and shows the message options, the
			// message-type radios and the template button. saveToDo later forces the reminder on
			// at the event time.
			case "SMS":
				findViewById(R.id.tlRepeatTask).setVisibility(View.GONE);
				tilTaskInterval.setVisibility(View.GONE);
				this.swReminderEnabled.setVisibility( View.GONE );
				this.swVoiceModeEnabled.setVisibility(View.GONE);
				this.swReminderEnabled.setChecked( (RECORD_ID == 0)?false:this.swReminderEnabled.isChecked() );
				this.llReminderDateTime.setVisibility( View.GONE );
				this.llMessageOptions.setVisibility(View.VISIBLE);
				tilNotes.setHint( Lang.getString(context, R.string.label_sms_text) );
				rgMessageType.setVisibility(View.VISIBLE);
				btnInsertTemplate.setVisibility(View.VISIBLE);
				break;
			case "ASST":
				tilSource.setHint(Lang.getString(context, R.string.label_asset));
				edSource.setHint(Lang.getString(context, R.string.label_asset));
				break;
			case "PLAC":
				tilSource.setHint(Lang.getString(context, R.string.label_my_places));
				edSource.setHint(Lang.getString(context, R.string.label_my_places));
				break;
			// Every other type always has the reminder on, with the date and time rows visible.
			default:
				this.swReminderEnabled.setChecked(true);
				this.llReminderDateTime.setVisibility(View.VISIBLE);
			}
			
			// The display text is looked up from the tag through the values array and the matching
			// label array, so only the tag needs to stay correct.
			edMessagingMode.setText( Lang.altVal(context, R.array.messaging_mode_values, R.array.messaging_mode_list, edMessagingMode.getTag().toString(), R.string.label_message_mode) );
			edMessagingAlt.setText( Lang.altVal(context, R.array.messaging_alt_values, R.array.messaging_alt_list, edMessagingAlt.getTag().toString(), R.string.label_messaging_try_when_available) );
		} catch (Exception e) { }
	}

	private String speakerText() {
		Settings settings = new Settings(context, Db);
		String speakerText = settings.getSetting("CLOCK_NAME", "Johnny");
		speakerText = ((speakerText != null) && !speakerText.equals("")) ? speakerText + ", " : "";
		speakerText += "You have a Reminder. ";
		speakerText += ((toDo.record().getAsString("DESCRIPTION") != null) ? toDo.record().getAsString("DESCRIPTION") + ". " : "");
		speakerText += ((toDo.record().getAsString("TASK_NAME") != null) ? toDo.record().getAsString("TASK_NAME") + ". " : "");
		String msg = toDo.record().getAsString("TASK_NOTE");
		msg = msg.substring(0, ((msg.length() > 100) ? 100 : msg.length()));
		speakerText += (msg != null) ? msg + ". " : "";
		return speakerText;
	}
	
	//Events
	public void onReminderClick(View v) {
		try {
			v.requestFocus();
			hideFocus(v);
			if (EditMode) return;
		} catch (Exception e) {
			Log.e("onReminderClick", e.toString());
		}
	}


	// VIEWS EVENTS
	public void onEditClick(View v) {
		try
		{
			v.requestFocus();
			hideFocus(v);
			
			if (v.getId() == R.id.edTabAttachments) {
				svMain.setVisibility(View.GONE);
				llAttachmentsContainer.setVisibility(View.VISIBLE);
				return;
			}

			if (!EditMode) return;
			
			switch (v.getId()) {
				case R.id.btnInsertTemplate:
					Bundle bundle = new Bundle();
					bundle.putBoolean("TAP_TO_SELECT", true);
					startActivity(Activity_Templates.class, REQ_TEMPLATE, bundle);
					break;
				case R.id.edEventDate:
					// For a new record, a changed event date is copied into the reminder date
					// unless the reminder date tag is "1", meaning the user picked it. For
					// example, moving the event from the 3rd to the 5th moves an untouched
					// reminder to the 5th.
					DateUtils.pickDate(null, edEventDate.getText().toString(), context, new DateUtils.AfterPick() {
						@Override
						public void picked(String earlier, String selected) {
							if(!earlier.equals(selected))
							{
								isContentChanged = true;
								if(RECORD_ID ==0 && ( edReminderDate.getTag()==null || !edReminderDate.getTag().toString().equals("1") )){
									edReminderDate.setText( selected);
								}
							}
							edEventDate.setText( selected);
						}
					});
					break;
				case R.id.edEventTime:
					DateUtils.pickTime(null, edEventTime.getText().toString(), context, new DateUtils.AfterPick() {
						@Override
						public void picked(String earlier, String selected) {
							if(!earlier.equals(selected))
							{
								isContentChanged = true;
								if(RECORD_ID ==0 && (edReminderTime.getTag()==null || !edReminderTime.getTag().toString().equals("1")) ){
									edReminderTime.setText( selected);
								}
							}
							edEventTime.setText( selected);
						}
					});
					break;
				case R.id.edRepeatTask:
					// Repeat picker. Its change flags are sticky: once true they stay true,
					// otherwise they become true only if the code differs. For example, tag "N"
					// with "N" picked leaves both flags false.
					new AlertDialog.Builder(context).setTitle(R.string.msg_select_task_repeat).setSingleChoiceItems(Reminder.getRepeatStrList(), Reminder.getRepeatStrIndex(edRepeatTask.getTag().toString()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String TO_VAL = Reminder.getRepeat(which);
							isContentChanged = (!isContentChanged)?!TO_VAL.equals(edRepeatTask.getTag().toString()):isContentChanged;
							toDo.reminder.changed = (!toDo.reminder.changed)?!TO_VAL.equals(edRepeatTask.getTag().toString()):toDo.reminder.changed;
							edRepeatTask.setTag(TO_VAL);
							edRepeatTask.setText(Reminder.getRepeatStr(TO_VAL));
							
							tilTaskInterval.setVisibility( (TO_VAL.equals("N"))?View.GONE:View.VISIBLE );
							if ( TO_VAL.equals("C") ) { 
								tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_days));
							} else {
								tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_any));
							}
							
							dialog.cancel();
						}
					}).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
					break;
				// A hand-picked reminder date is marked with tag "1" so that event-date picks stop
				// copying into it. It also flags the reminder as changed and not yet reminded,
				// which turns on saveToDo's time check.
				case R.id.edReminderDate:
					DateUtils.pickDate(null, edReminderDate.getText().toString(), context, new DateUtils.AfterPick() {
						@Override
						public void picked(String earlier, String selected) {
							if(!earlier.equals(selected))
							{
								isContentChanged = true;
								toDo.reminder.changed = true;
								toDo.reminder.reminded = false;
								edReminderDate.setTag("1");
							}
							edReminderDate.setText( selected);
						}
					});
					break;
				case R.id.edReminderTime:
					DateUtils.pickTime(null, edReminderTime.getText().toString(), context, new DateUtils.AfterPick() {
						@Override
						public void picked(String earlier, String selected) {
							if(!earlier.equals(selected))
							{
								isContentChanged = true;
								toDo.reminder.changed = true;
								toDo.reminder.reminded = false;
								edReminderTime.setTag("1");
							}
							edReminderTime.setText( selected);
						}
					});
					break;
				case R.id.edRemindInInterval:				
					// Interval picker for the TIMR "remind in" amount. It uses the same sticky
					// change flags as the repeat picker.
					new AlertDialog.Builder(context).setTitle(R.string.label_interval).setSingleChoiceItems(Reminder.getReminderIntervalsList(), Reminder.getReminderIntervalIndex(edRemindInInterval.getTag().toString()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String TO_VAL = Reminder.getReminderInterval(which);
							isContentChanged = (!isContentChanged)?!TO_VAL.equals(edRemindInInterval.getTag().toString()):isContentChanged;
							toDo.reminder.changed = (!toDo.reminder.changed)?!TO_VAL.equals(edRemindInInterval.getTag().toString()):toDo.reminder.changed;
							edRemindInInterval.setTag(TO_VAL);
							edRemindInInterval.setText(Reminder.getReminderIntervalStr(TO_VAL));
							dialog.cancel();
						}
					}).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
					break;
				case R.id.edMessagingMode:
					showMessagingModeList();
					break;
				case R.id.edMessagingAlt:
					showMessagingAltList();
					break;
				// The asset and place pickers share request 250, because onActivityResult reads
				// ASSET_ID and ASSET_NAME for both. Other types open nothing.
				case R.id.edSource:
					if (TextUtils.equals("ASST", edToDoType.getTag().toString()) )
						startActivity(Activity_AssetPick.class, 250);
					else 
						if (TextUtils.equals("PLAC", edToDoType.getTag().toString()) )
							startActivity(Activity_MyPlacePick.class, 250);
					break;
				case R.id.edToDoType:
					Bundle bndlTT = new Bundle();
					bndlTT.putString("FOR", "PICK");
					// Opens the type list with request 230. Its result goes through
					// onActivityResult, which also asks for the SMS permission when needed.
					startActivity(Activity_TodoTypes.class, 230, bndlTT);
					break;
				// Toggling the reminder flags it as changed and not yet reminded, so saveToDo
				// checks the reminder time again.
				case R.id.swReminderEnabled:
					this.llReminderDateTime.setVisibility( (swReminderEnabled.isChecked())?View.VISIBLE:View.GONE );
					this.toDo.reminder.changed = true;
					this.toDo.reminder.reminded = false;
					this.isContentChanged = true;
					break;
				case R.id.swReminderPopupEnabled:
					this.toDo.reminder.popup_enabled = (swReminderPopupEnabled.isChecked());
					this.toDo.reminder.changed = true;
					this.isContentChanged = true;
					break;
				case R.id.swVoiceModeEnabled:
					this.toDo.reminder.voice_enabled = (swVoiceModeEnabled.isChecked());
					this.toDo.reminder.changed = true;
					this.isContentChanged = true;
					break;
				default:
					break;
			}
				
		} catch (Exception e) {
			Log.e("onEditClick", e.toString());
		}
	}
	
	/**
	 * Handler for buttons and radios. attachmentHelper gets the first chance and stops further
	 * handling when it consumes the click. None of these cases check EditMode.
	 */
	public void onClick(View v) {
		if (this.attachmentHelper.onClick(v)) return;		
		switch (v.getId()) {
		case R.id.btnHistory:
			startActivity(Activity_Sent_toDos.class);
			break;
		case R.id.btnMoreFields:
			findViewById(R.id.btnMoreFields).setVisibility(View.GONE);
			findViewById(R.id.llMoreFields).setVisibility(View.VISIBLE);
			break;
		case R.id.btnMoreFieldsLess:
			findViewById(R.id.btnMoreFields).setVisibility(View.VISIBLE);
			findViewById(R.id.llMoreFields).setVisibility(View.GONE);
			break;
		case R.id.btnCall:
		case R.id.btnSMS:
			checkPermissionAndClick(v);
			break;
		// Shares the resolved contact when it is valid. Otherwise it shares the extracted numbers'
		// "showtext" values, one per line, and does nothing when no numbers are found.
		case R.id.btnShare:
			if (contactData.valid()) {
				contactData.share();
			} else {
				ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(edName.getText().toString(), 10);
				if ((numbers == null) || numbers.size() == 0){
					numbers = CommunicationUtils.extractNumbers(edNotes.getText().toString(), 10);
				}
				if (numbers.size() > 0) {
					String strNumbers = "";
					for (int i = 0; i < numbers.size(); i++) {
						strNumbers += numbers.get(i).getAsString("showtext") + "\n";
					}
					ShareHelper.shareVia(this, strNumbers, 5);
				}
			}
			break;
		case R.id.imgbtnContactGrp:
		case R.id.btnSendToContactGrp:
			Intent intent = new Intent(this, Activity_ContactGroups.class);
			intent.putExtra("VIEW_MODE", 0);
			// The same group picker is used for both fields. Request 640 fills send-to and 480
			// fills the name.
			startActivityForResult(intent, (v.getId() == R.id.btnSendToContactGrp)?640:480);
			break;
		case R.id.imgbtnContact:
			checkPermissionAndClick(v);
			break;
		case R.id.btnSendToContact:
			checkPermissionAndClick(v);
			break;
		case R.id.imgbtnCallLog:
			checkPermissionAndClick(v);
			break;
		case R.id.btnSendToCallLog:
			checkPermissionAndClick(v);
			break;
		case R.id.btnOpen:
			checkPermissionAndClick(v);
			break;
		case R.id.imgbtnClearName:
			edName.setText("");
			// Tag "0" is treated as no contact by saveToDo, and the contact is replaced with an
			// empty one.
			edName.setTag("0");
			edName.setEnabled(true);
			contactData = new ContactData(this);
			llContactOptions.setVisibility(View.GONE);
			isContentChanged = true;
			break;
		case R.id.btnSendToClear:
			edSendTo.setText("");
			edSendTo.setTag("0");
			edSendTo.setEnabled(true);
			isContentChanged = true;
			break;
		case R.id.rbMsgTypeSMS:
		case R.id.rbMsgTypeWA:
		case R.id.rbMsgTypeMail:
		case R.id.rbMsgTypeCall:
			isContentChanged = true;
			break;
		
		}
	}
	
	/**
	 * Maps each button to the permission set it needs, requests it, and runs
	 * validatePermissionAndClick only if the permissions are held when the callback fires. Buttons
	 * with no mapping do nothing.
	 */
	private void checkPermissionAndClick(final View btn){
		String[] permissionArr = null;
		switch (btn.getId()) {
		case R.id.btnCall: 
		case R.id.btnSMS:
			permissionArr = PermissionManager.PERMISSION_TELEPHONE;
			break;
		case R.id.imgbtnCallLog: 
		case R.id.btnSendToCallLog:
			permissionArr = PermissionManager.PERMISSION_CALL_LOG;
			break;
		case R.id.imgbtnContact: 
		case R.id.btnSendToContact:
		case R.id.btnOpen: 
			permissionArr = PermissionManager.PERMISSION_CONTACTS;
			break;
		}
		
		if (permissionArr != null) {
			final String[] perm = permissionArr;
			PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
				@Override
				public void afterResult(int requestCode) {
					
					if (PermissionManager.hasSelfPermission(Activity_ToDoEntry_GNRL.this,perm)){
						validatePermissionAndClick(btn);
					}
				}
			}).request(permissionArr);
		}
	}

	/**
	 * Performs the permission-gated action for each button once checkPermissionAndClick has
	 * confirmed access.
	 */
	private void validatePermissionAndClick(View v ) {
		final Runnable reselectContact = new Runnable() {
			@Override
			public void run() { }
		};
		
		switch (v.getId()) {
		case R.id.btnCall: case R.id.btnSMS:
			String CONTACT_URI = toDo.record().getAsString("CONTACT_URI");
			if (CONTACT_URI == null) CONTACT_URI = "";
			String MESSAGE = edNotes.getText().toString().trim();
			// Order for call and SMS: numbers extracted from the name or notes come first (one is
			// prompted directly, several are listed), then a valid contact, then a non-content
			// CONTACT_URI treated as a group ID.
			ArrayList<ContentValues> numbers = CommunicationUtils.extractNumbers(edName.getText().toString(), 10);
			if ((numbers == null) || numbers.size() == 0){
				numbers = CommunicationUtils.extractNumbers(edNotes.getText().toString(), 10);
			}
			if (numbers.size() > 0) {
				if(numbers.size() == 1){
					CommunicationUtils.promptCallSMS(context, 0, numbers.get(0).getAsString("name"), numbers.get(0).getAsString("number"), false, false, numbers, MESSAGE, reselectContact, false, null);
				} else {
					CommunicationUtils.showMoreNumbers(context, numbers, false, MESSAGE, reselectContact, false, null);
				}
				
			} else if (contactData.valid()) {
				contactData.communicate( ( (v.getId() == R.id.btnSMS)? CommunicationUtils.CM_TYPE_SMS : CommunicationUtils.CM_TYPE_CALL) , MESSAGE, null);
			} else if ((CONTACT_URI != null) && !CONTACT_URI.equals("")) {
				// This branch parses CONTACT_URI as an integer group ID, so it relies on
				// non-content values being numeric. SMS opens the group message dialog, and a call
				// opens the group members with CALL_NOW set.
				if (!CONTACT_URI.contains("content")){
					if (v.getId() == R.id.btnSMS) {
						Reminder.showSendMessage(context, 0, Integer.parseInt(CONTACT_URI), MESSAGE, null, false);						
					} else {
						Intent intent = new Intent(context, Activity_GroupsMembers.class);
						intent.putExtra("ID", Integer.parseInt(CONTACT_URI));
						intent.putExtra("GRP_NAME", edName.getText().toString());
						intent.putExtra("VIEW_MODE", 1);
						intent.putExtra("CALL_NOW", true);
						startActivity(intent);
					}
				}
			}
			break;

		case R.id.btnOpen:
			CONTACT_URI = toDo.record().getAsString("CONTACT_URI");
			if (CONTACT_URI == null) CONTACT_URI = "";
			// A device contact opens in the system contacts viewer through its lookup URI. A
			// non-content value opens the group members screen with CALL_NOW false.
			if (contactData.valid() && CONTACT_URI.contains("content")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactData._ID, contactData.LOOKUP_KEY);
				intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				startActivity(intent);
			}else if (!CONTACT_URI.contains("content")) {
				Intent intent = new Intent(context, Activity_GroupsMembers.class);
				intent.putExtra("ID", Integer.parseInt(CONTACT_URI));
				intent.putExtra("GRP_NAME", edName.getText().toString());
				intent.putExtra("VIEW_MODE", 1);
				intent.putExtra("CALL_NOW", false);
				startActivity(intent);
			}
			break;
		case R.id.imgbtnCallLog:
			// Request codes pair with onActivityResult: REQ_CALLLOG and 240 fill the name, while
			// 272 and 242 fill send-to.
			startActivityForResult(new Intent(Activity_ToDoEntry_GNRL.this, Activity_CallLogSMSContactPick.class), REQ_CALLLOG);
			break;
		case R.id.btnSendToCallLog:
			startActivityForResult(new Intent(Activity_ToDoEntry_GNRL.this, Activity_CallLogSMSContactPick.class), 272);
			break;
		case R.id.imgbtnContact:
			CommunicationUtils.pickContact(Activity_ToDoEntry_GNRL.this, 240);
			break;
		case R.id.btnSendToContact:
			CommunicationUtils.pickContact(Activity_ToDoEntry_GNRL.this, 242);
			break;
		}
	}

	/**
	 * The label and value arrays must line up by index. The current tag picks the preselected row,
	 * and a choice writes the label to the text and the value to the tag.
	 */
	private void showMessagingModeList() {
		final String[] MessagingModeList = Lang.getStringArray(context, R.array.messaging_mode_list);
		final String[] MessagingModeValues = Lang.getStringArray(context, R.array.messaging_mode_values);
		new AlertDialog.Builder(context).setTitle(R.string.msg_pref_messaging_dflt).setSingleChoiceItems(MessagingModeList, Lang.posOf(context, R.array.messaging_mode_values, edMessagingMode.getTag().toString()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				edMessagingMode.setText(MessagingModeList[which]);
				edMessagingMode.setTag(MessagingModeValues[which]);
				isContentChanged = true; 
				toDo.reminder.changed = true;
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Same pattern as showMessagingModeList, using the fallback arrays and edMessagingAlt's tag.
	 */
	private void showMessagingAltList() {
		final String[] MessagingAltList = Lang.getStringArray(context, R.array.messaging_alt_list);
		final String[] MessagingAltValues = Lang.getStringArray(context, R.array.messaging_alt_values);
		new AlertDialog.Builder(context).setTitle(R.string.msg_pref_messaging_dflt).setSingleChoiceItems(MessagingAltList, Lang.posOf(context, R.array.messaging_alt_values, edMessagingAlt.getTag().toString()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				edMessagingAlt.setText(MessagingAltList[which]);
				edMessagingAlt.setTag(MessagingAltValues[which]);
				isContentChanged = true; 
				toDo.reminder.changed = true;
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			
			// Attachment results are checked first and stop further handling. After that, only
			// RESULT_OK is handled, and super is always called after the try.
			if (attachmentHelper.validateAttachResult(requestCode, resultCode, data)) { 
				this.refreshAttachments();
				this.isContentChanged = true;
				return ;
			}
			
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case REQ_TEMPLATE:
					// Template text is inserted at the notes cursor instead of replacing the
					// notes.
					edNotes.getText().insert(edNotes.getSelectionStart(), data.getStringExtra("MESSAGE_TEXT"));
					isContentChanged = true;
					break;
				case 230:
					// Choosing SMS waits for the SEND_SMS permission. The type changes only inside
					// the callback, once the permission is held and the callback's code is not 2.
					// Without the permission, the old type stays.
					if (data.getStringExtra("PCODE").equals("SMS")){
						PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
							@Override
							public void afterResult(int requestCode) {
								if (requestCode != 2) {
									if (PermissionManager.hasSelfPermission(Activity_ToDoEntry_GNRL.this, PermissionManager.PERMISSION_SEND_SMS)) {
										isContentChanged = (!isContentChanged)?!edToDoType.getTag().toString().equals("SMS"):isContentChanged;
										edToDoType.setTag(data.getStringExtra("PCODE"));
										edToDoType.setText(data.getStringExtra("DESCRIPTION"));
										updateViewForType();
										showFocus(edName);
										
										Activity_Login.checkPhoneWarningAndShow(context, 2);
									}
								}
							}
						}).request(PermissionManager.PERMISSION_SEND_SMS);
						return;
					} else {
						isContentChanged = (!isContentChanged)?!edToDoType.getTag().toString().equals(data.getStringExtra("PCODE")):isContentChanged;
						edToDoType.setTag(data.getStringExtra("PCODE"));
						edToDoType.setText(data.getStringExtra("DESCRIPTION"));
						updateViewForType();
						showFocus(edName);
					}
					break;
				case 240:
					// The name becomes "name - number". contactData is reloaded only when the
					// result carries a contact URI.
					CommunicationUtils.NumberData numberContact = CommunicationUtils.getPickContactResult(context, data);
					edName.setText(numberContact.name);
					edName.append(" - "+numberContact.number);
					if (data.getData() != null) {
						contactData = new ContactData(this);
						contactData.getContactData(data.getData());
					}
					
					isContentChanged = true;
					Activity_Login.checkPhoneWarningAndShow(context, 2);
					break;

				case 250:
					edSource.setTag(String.valueOf(data.getIntExtra("ASSET_ID", 0)));
					edSource.setText(data.getStringExtra("ASSET_NAME"));
					isContentChanged = true;
					break;
				case REQ_CALLLOG:
					// A call log entry without a URI becomes "number name" with an empty contact.
					// With a URI, the contact's display name is used, plus its first number in
					// send mode. The tag is "0" either way, and any message goes into the notes.
					if (data.getData() == null) {
						edName.setText(data.getStringExtra("number") + " " + data.getStringExtra("name"));
						contactData = new ContactData(this);
					} else {
						contactData.getContactData(data.getData());
						edName.setText(contactData.DISPLAY_NAME);
						if (getIntent().getBooleanExtra("SEND", false)) {
							edName.append(" - "+contactData.PhoneNumberList.get(0).getAsString("NUMBER"));
						}
					}
					edName.setTag("0");
					if (data.hasExtra("message")) {
						edNotes.setText(data.getStringExtra("message"));
					}
					isContentChanged = true;
					Activity_Login.checkPhoneWarningAndShow(context, 2);
					break;
				case 272:
					// In send-to, a call log entry with a URI shows its first number and keeps the
					// URI as the tag. Without a URI, the text is "number name" and the tag is "0".
					if (data.getData() == null) {
						edSendTo.setText(data.getStringExtra("number") + " " + data.getStringExtra("name"));
						edSendTo.setTag("0");
					} else {
						ContactData contactData = new ContactData(context);
						contactData.getContactData(data.getData());
						edSendTo.setText(contactData.PhoneNumberList.get(0).getAsString("NUMBER"));
						edSendTo.setTag(data.getData().toString());
					}
					isContentChanged = true;
					break;
				case 242:
					CommunicationUtils.NumberData numberToContact = CommunicationUtils.getPickContactResult(context, data);
					// For send-to, the contact's number goes in the text and the name in the tag,
					// the reverse of how the name field is filled.
					edSendTo.setText(numberToContact.number);
					edSendTo.setTag(numberToContact.name);
					isContentChanged = true;
					break;
				case 640:
					edSendTo.setText(data.getStringExtra("NAME"));
					edSendTo.setTag( String.valueOf(data.getIntExtra("ID", 0)) );
					isContentChanged = true;
					break;
					
				case 480:
					// A group fills the name, and its numeric ID becomes the tag that saveToDo
					// stores as CONTACT_URI.
					edName.setText(data.getStringExtra("NAME"));
					edName.setTag( String.valueOf(data.getIntExtra("ID", 0)) );
					contactData = new ContactData(this);
					isContentChanged = true;
					Activity_Login.checkPhoneWarningAndShow(context, 2);
					break;
				}
			}			
		} catch (Exception e) { Log.e("onActivityResult", e.toString());	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		hideFocus(edName);
			// Back first closes the attachments panel if it is open. Otherwise it asks to save
			// when there are unsaved edits, or returns RES_REFRESH and finishes.
			if (llAttachmentsContainer.getVisibility()==View.VISIBLE) { 
				svMain.setVisibility(View.VISIBLE);
				llAttachmentsContainer.setVisibility(View.GONE);
			} else 
				if (isContentChanged)
					confirmCancel();
				else {
					setResult(RES_REFRESH, getIntent());
					finish();
				}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mainMenu = menu;
		// Send mode gets its own send/close menu. Otherwise the menu follows the same record and
		// mode test as refreshScreen.
		if (getIntent().getBooleanExtra("SEND", false)) {
			getMenuInflater().inflate(R.menu.ja_menu_send_close, menu);
		} else 
			getMenuInflater().inflate((RECORD_ID > 0 && !EditMode)?R.menu.ja_menu_edit_delete_close: R.menu.ja_menu_save_cancel, menu);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search is removed when the screen was opened from a reminder.
		if (getIntent().getBooleanExtra("FROM_REMINDER",false)) {
			menu.removeItem(R.id.action_search);
		}
		try {
			if (menu.findItem(R.id.action_savetocontact) != null) {
				String CONTACT_URI = toDo.record().getAsString("CONTACT_URI");
				if (CONTACT_URI == null) CONTACT_URI = "";
				// Save-to-contact stays only when there is no valid contact, the URI is not a
				// group ID, and numbers can be extracted. The numbers are kept in the numbers
				// field for onOptionsItemSelected.
				if (contactData.valid() || ( !CONTACT_URI.equals("") && !CONTACT_URI.contains("content"))) {
					menu.removeItem(R.id.action_savetocontact);
				} else {
					numbers = CommunicationUtils.extractNumbers(edName.getText().toString(), 10);
					if ((numbers == null) || numbers.size() == 0){
						numbers = CommunicationUtils.extractNumbers(edNotes.getText().toString(), 10);
					}
					if ( (numbers == null) || numbers.size() == 0) {
						menu.removeItem(R.id.action_savetocontact);
					} else menu.findItem(R.id.action_savetocontact).setVisible(true);
				}
			}
		} catch (Exception e) {}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Numbers found by onPrepareOptionsMenu. action_savetocontact reads them, and they are null
	 * until the menu has been prepared with that item present.
	 */
	ArrayList<ContentValues> numbers = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Close, cancel and home all go through onBackPressed, so unsaved edits still prompt.
		case R.id.action_close:
		case R.id.action_cancel:
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_delete:
			// After deletion, the flag is cleared so onBackPressed finishes without asking to
			// save.
			toDo.deleteToDo(RECORD_ID, new Runnable() {
				@Override
				public void run() {
					isContentChanged = false;
					onBackPressed();
				}
			});
			break;
		case R.id.action_send_now:
			// Send and save share saveToDo, which branches on the SEND and AS_RESULT extras.
			saveToDo();
			break;
		case R.id.action_save:
			saveToDo();
			break;
		case R.id.action_search:
			Activity_QuickSearch.showSearchWindow(context, "");
			break;
		case R.id.action_edit:
			refreshScreen(true);
			break;
		case R.id.action_savetocontact:
			if ((numbers != null) && (numbers.size() > 0)){
				CommunicationUtils.saveToContacts(context, 0, numbers);
			}
			break;
		}
		return false;
	}

	
	/**
	 * Each failed check shows a toast and returns without saving or finishing. Exceptions,
	 * including number parsing errors and a rethrown send failure, are also shown as a toast.
	 */
	public void saveToDo() {
		try {
			if (edName.getText().toString().trim().equals("")) {
				MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
				return;
			}

			// ASST and PLAC need a source that is neither empty nor "0", unless the matching
			// FOR_ASSET or FOR_MYPLACES extra supplied it.
			if ( (!getIntent().getBooleanExtra("FOR_ASSET", false)) && (edToDoType.getTag().toString().equals("ASST")) && (edSource.getTag().toString().equals("") || edSource.getTag().toString().equals("0")) ) {
				MsgHelper.ToastIt(Lang.getString(context, R.string.msg_select_an_asset));
				return;
			}

			if ( (!getIntent().getBooleanExtra("FOR_MYPLACES", false)) && (edToDoType.getTag().toString().equals("PLAC")) && (edSource.getTag().toString().equals("") || edSource.getTag().toString().equals("0")) ) {
				MsgHelper.ToastIt(Lang.getString(context, R.string.msg_select_a_place));
				return;
			}

			// SMS always reminds at the event time and needs a non-empty message. A new SMS record
			// is marked as not yet reminded.
			if (edToDoType.getTag().toString().equals("SMS")){
				this.swReminderEnabled.setChecked(true);
				this.edReminderDate.setText( this.edEventDate.getText().toString());
				this.edReminderTime.setText( this.edEventTime.getText().toString());
				if (this.edNotes.getText().toString().trim().equals("")) {
					MsgHelper.ToastIt(Lang.getString(context, R.string.msg_empty_message));
					return;
				}
				if (RECORD_ID==0) toDo.reminder.reminded = false;
			}

			String sTaskDate = DateUtils.localToDate(this.edEventDate.getText().toString());
			String sTaskTime = DateUtils.localToTime(this.edEventTime.getText().toString());

			// TIMR is rejected when diffInMinutes(event, now) exceeds 20. Its reminder is the
			// event shifted by the amount and interval tag; for example, "1" with "D" calls
			// addDateTime(event, 1, "D"). An empty amount becomes "1".
			if (edToDoType.getTag().toString().equals("TIMR")){
				Date dtEventDateTime = DateUtils.getDateTime(sTaskDate+" "+sTaskTime);
				Date dtNow = DateUtils.getDateTime();
				if (Boolean.valueOf(DateUtils.diffInMinutes(dtEventDateTime, dtNow)>20)){
					MsgHelper.ToastIt(Lang.getString(context, R.string.msg_event_time_future_error));
					return;
				}
				
				if (edRemindInDays.getText().toString().equals("")){
					edRemindInDays.setText("1");
				}
				
				int remindIn = Integer.parseInt(edRemindInDays.getText().toString());				 
				Date dtReminderDateTime = DateUtils.addDateTime(dtEventDateTime, remindIn, edRemindInInterval.getTag().toString());
				edReminderDate.setText( DateUtils.getDateStr(dtReminderDateTime) );
				edReminderTime.setText( DateUtils.getTimeStr(dtReminderDateTime) );
			}
			
			// remindOn is stored as "date time". It is compared with the stored value later to
			// decide whether reminder.changed is set.
			String remindOn = DateUtils.localToDate(this.edReminderDate.getText().toString()) + " " + DateUtils.localToTime(this.edReminderTime.getText().toString());

			if (swReminderEnabled.isChecked()){
				Date dtRemindOn = DateUtils.getDateTime(remindOn);
				Calendar calNow = Calendar.getInstance();
				Date dtNow = calNow.getTime();
				// The time check runs only for new records or changed reminders. It is rejected
				// when diffInMinutes(now, remindOn) exceeds 20, so an untouched reminder on an
				// existing record is not blocked.
				if ( Boolean.valueOf( (RECORD_ID==0) || (toDo.reminder.changed) ) &&  Boolean.valueOf(DateUtils.diffInMinutes(dtNow, dtRemindOn)>20) ) {
					MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminder_time_error));
					return;
				}
			}
			
			// The switch overrides popup_enabled only when it is visible. Otherwise the value from
			// the record or from onEditClick stays.
			if (swReminderPopupEnabled.getVisibility() == View.VISIBLE ){
				toDo.reminder.popup_enabled = swReminderPopupEnabled.isChecked();
			}
			
			if (getIntent().getBooleanExtra("SEND", false)) {
				if (edSendTo.getText().toString().trim().equals("")) {
					MsgHelper.ToastIt(Lang.getString(context, R.string.msg_select_send_to));
					return;
				}
			} else {
				// The type is remembered as the default for new entries only when it differs from
				// the stored record's type. New records compare against "".
				String LAST_TASK_TYPE = ( RECORD_ID > 0 )?toDo.record().getAsString("TASK_TYPE"):"";
				if (!LAST_TASK_TYPE.equals(edToDoType.getTag().toString())) {
					Pref.init(context).setString("LAST_TASK_NAME", edToDoType.getText().toString());
					Pref.init(context).setString("LAST_TASK_TYPE", edToDoType.getTag().toString());
				}
			}
			
			// URI precedence: contactData's URI, then the name tag, with "0" and "" both meaning
			// none. For example, a group pick with tag "12" and no contact stores "12".
			String CONTACT_URI = this.contactData.getUri();
			if (CONTACT_URI.equals("")) CONTACT_URI = edName.getTag().toString();
			if (CONTACT_URI.equals("0") || CONTACT_URI.equals("")) CONTACT_URI = "";
			
			ContentValues value = new ContentValues();
			value.put("LAST_TIME", DateUtils.getDateTimeStr());
			value.put("TASK_NAME", this.edName.getText().toString());
			value.put("TASK_TYPE", this.edToDoType.getTag().toString());
			value.put("TASK_TIME", sTaskDate + " " + sTaskTime);
			value.put("TASK_NOTE", this.edNotes.getText().toString());
			value.put("CONTACT_URI", CONTACT_URI);
			value.put("ASSET_ID", (this.edSource.getTag().toString().equals(""))?"0":edSource.getTag().toString());
			
			// Only one radio is expected to be checked. SMS (1) is the fallback when none of the
			// others is checked.
			if (rbMsgTypeWA.isChecked()) value.put("MSG_TYPE", 2);
			else if (rbMsgTypeCall.isChecked()) value.put("MSG_TYPE", 4);
			else if (rbMsgTypeMail.isChecked())value.put("MSG_TYPE", 3);
			else value.put("MSG_TYPE", 1);
			
			// The helper's list is copied back after clearing, so removed attachments disappear
			// from the record.
			this.toDo.attachments.alAttachments.clear();
			CustomAdapter.merge(attachmentHelper.alAttachments, this.toDo.attachments.alAttachments );
			// The sticky flag is also set when the reminder string differs from the stored one,
			// before remindOn is overwritten.
			toDo.reminder.changed = (!toDo.reminder.changed)?!toDo.reminder.remindOn.equals(remindOn):toDo.reminder.changed;
			toDo.reminder.enabled = this.swReminderEnabled.isChecked();
			toDo.reminder.remindOn= remindOn;
			toDo.reminder.repeatFrq = edRepeatTask.getTag().toString();
			toDo.reminder.msgMode = edMessagingMode.getTag().toString();
			toDo.reminder.msgAlt = edMessagingAlt.getTag().toString();
			// A non-numeric repeat interval throws here and reaches the toast, and the screen
			// stays open.
			toDo.reminder.frqDays= Integer.parseInt(this.edTaskInterval.getText().toString());

			String sSendTo="";
			// AS_RESULT hands the record back in the intent parcel with RESULT_OK and no database
			// write. SEND queues it as text, and anything else saves through saveOrUpdate with
			// RES_REFRESH.
			if (getIntent().getBooleanExtra("AS_RESULT", false)) {
				toDo.setRecord(value);
				getIntent().putExtra("todo", new ToDoParcel(toDo));
				setResult( Activity.RESULT_OK, getIntent() );
			} else if (getIntent().getBooleanExtra("SEND", false)) {
				sSendTo = "toDo:\n" + this.edName.getText().toString() + "\n";
				sSendTo += sTaskDate + " " + sTaskTime + " " + toDo.reminder.repeatFrq + " " + String.valueOf(toDo.reminder.frqDays) + "\n";
				sSendTo += remindOn + " " + (toDo.reminder.enabled ? "R" : "X") + "\n";
				sSendTo += "Notes: " + this.edNotes.getText().toString();
				sendToDoAsMessage(sSendTo);
			} else {
				toDo.saveOrUpdate(RECORD_ID, value);
				setResult(RES_REFRESH, getIntent());
			}
			
			// All three paths then drop the reminder from the missed list, refresh the widget,
			// clear the flag and close.
			NotificationAlert.removeMissedReminderIDFromList(context, toDo.reminder.ID);
			Widget_PriorityList.updateForced(this);
			isContentChanged = false;
			hideFocus( (getCurrentFocus()==null)?this.edNotes:getCurrentFocus() );
			finish();
		}
		catch (Exception e){ 
			MsgHelper.ToastIt(e.toString());
		}
	}

	/**
	 * Adds the app-name signature and takes one queue ID for "TSEND". It resolves recipients from
	 * the send-to text and group tag, where "0" means no group, queues each recipient with a
	 * non-empty number, and then triggers sending.
	 */
	private void sendToDoAsMessage(String strMessage) {
		try {
			
			strMessage += "\n\n - sent by " + Lang.getString(context, R.string.app_name);
			int ID = Reminder.getQMax(context, Db, "TSEND");
			String GRP_ID = (edSendTo.getTag() == null)?"":edSendTo.getTag().toString();
			GRP_ID = (GRP_ID.equals("0"))?"":GRP_ID;
			ArrayList<ContentValues> alNumbers = Service_SMS.getNumbersFromMembers( context, edSendTo.getText().toString(), GRP_ID);
			for (int i = 0; i < alNumbers.size(); i++) {
				if (!alNumbers.get(i).getAsString("TO_NUMBER").equals("")){
					Reminder.saveSingleMessageToQueue(context, Db, ID, "TSEND", alNumbers.get(i).getAsString("TO_NAME"), alNumbers.get(i).getAsString("TO_NUMBER"), alNumbers.get(i).getAsString("TO_TOKEN") , strMessage, edMessagingMode.getTag().toString(), edMessagingAlt.getTag().toString(), false);
				}
			}
			Reminder.sendAutomaticMessages(context);
			
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	public void confirmCancel() {
		// Yes runs saveToDo, which stays open if a check fails. No discards the edits and
		// finishes, and dismissing the dialog keeps the screen.
		if (isContentChanged)
			new AlertDialog.Builder(context).setTitle(R.string.action_confirm).setMessage(R.string.msg_save_changes).setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					saveToDo();
				}
			}).setNegativeButton(R.string.action_no_need, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			}).setCancelable(true).show();
		else
			finish();
	}

	@Override
	protected void onDestroy() {
		hideFocus(getCurrentFocus());
		// Clears the static handle so it no longer points at a destroyed activity.
		activityToDoEntryGNRL = null;
		super.onDestroy();
	}
}
