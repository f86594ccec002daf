package main.java.com.selvavia._new_ui.module_todo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogInput;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDoParcel;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Picker;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;
import main.java.com.selvavia._new_ui.widget.Widget_PriorityList;

/**
 * Holds a static reference to the open instance from onCreate until onDestroy. Uses the context,
 * Db and settings members inherited from ActivityEx.
 */
public class Activity_ToDoEntry_Prayer extends ActivityEx {

    /**
     * Zero or less means a new entry that always opens in edit mode. A positive value loads that
     * stored record, which opens in view mode unless the EDIT extra is true.
     */
    private int RECORD_ID = 0;
    /**
     * Set by the text watchers, pickers, switch and media result. Cleared at the end of
     * refreshView and after a save. onBackPressed and confirmCancel read it to decide whether to
     * ask about saving.
     */
    private boolean isContentChanged = false;
    public boolean EditMode = false;
    /**
     * Kept so refreshScreen can swap menus later. It is still null during onCreate, so the first
     * refreshScreen skips the swap and onCreateOptionsMenu picks the menu from RECORD_ID and
     * EditMode instead.
     */
    private Menu mainMenu = null;
    /**
     * Passed to CommunicationUtils.saveToContacts by the save-to-contact action, but only when the
     * list is non-null and non-empty.
     */
    ArrayList<ContentValues> numbers = null;

    /**
     * Some fields keep real values in their tags. edPrayerFile shows the media name, and its tag
     * holds the file path or URL. edRepeatTask shows a readable label, and its tag holds the
     * repeat code such as "D" or "N". edEndDate and edEndTime get the tag "1" once the user has
     * picked an end value.
     */
    private EditText edName, edNotes, edStartDate, edEndDate, edStartTime, edEndTime, edPrayerFile, edRepeatTask, edTaskInterval;
    private ImageButton btnPlayMedia;

    private TextInputLayout tilTaskInterval;
    private SwitchCompat swReminderPopupEnabled;
    private ToDo toDo;
    Settings setting;

    public static Activity_ToDoEntry_Prayer activityToDoEntryPrayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activityToDoEntryPrayer=this;

        // A launch from a reminder wakes the screen and shows this screen over the lock screen.
        // When PermissionManager.is27() holds, the activity-level setShowWhenLocked and
        // setTurnScreenOn calls are made as well as the window flags.
        if (getIntent().getBooleanExtra("FROM_REMINDER", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            if (PermissionManager.is27()) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is handled like
        // back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.__activity_todo_entry_prayers);

        try {
            // Missing extras default to ID 0 and EDIT false, which gives a blank new entry in edit
            // mode.
            this.RECORD_ID = getIntent().getIntExtra("ID", 0);
            this.EditMode = getIntent().getBooleanExtra("EDIT", false);

            this.toDo = new ToDo(context, Db);
            setting = new Settings(context, Db);

            initViews();
            refreshScreen(this.EditMode);

        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void initViews() {
        try {
            this.btnPlayMedia = findViewById(R.id.btnPlayMedia);
            this.edName = findViewById(R.id.edName);
            this.edStartDate = findViewById(R.id.edStartDate);
            this.edStartTime = findViewById(R.id.edStartTime);
            this.edRepeatTask = findViewById(R.id.edRepeatTask);
            this.edEndDate = findViewById(R.id.edEndDate);
            this.edEndTime = findViewById(R.id.edEndTime);
            this.edPrayerFile = findViewById(R.id.edPrayerFile);
            this.tilTaskInterval = findViewById(R.id.tilTaskInterval);
            this.edTaskInterval = findViewById(R.id.edTaskInterval);
            this.edNotes = findViewById(R.id.edNotes);

            this.swReminderPopupEnabled = findViewById(R.id.swReminderPopupEnabled);
            // The popup switch is hidden while the REMINDER_POPUP setting is true, which is the
            // default, and shown only when the setting is false.
            this.swReminderPopupEnabled.setVisibility(settings.getSettingBoolean("REMINDER_POPUP", true) ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            Log.e("initViews", e.toString());
        }
    }

    /**
     * Example: ID 12 with editmode false gives view mode and the edit/delete/close menu. ID 0
     * gives edit mode and the save/cancel menu whatever editmode is. refreshView then reloads the
     * field values, so switching to edit mode redisplays the stored record.
     */
    private void refreshScreen(boolean editmode) {
        int menuRes;
        if (editmode || RECORD_ID <= 0) {
            this.EditMode = true;
            menuRes = R.menu.ja_menu_save_cancel;
            initEditScreen();
        } else {
            this.EditMode = false;
            menuRes = R.menu.ja_menu_edit_delete_close;
            initViewScreen();
        }
        if (mainMenu != null) {
            mainMenu.clear();
            getMenuInflater().inflate(menuRes, mainMenu);
        }
        refreshView();
    }

    /**
     * Removes the dropdown arrows from the two picker fields and blocks touch editing of name,
     * interval and notes. Link movement makes links in name and notes clickable while viewing.
     */
    private void initViewScreen() {
        try {
            this.edPrayerFile.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    0,
                    0);

            this.edRepeatTask.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    0,
                    0);

            updateViewReadOnly(this.edName);
            updateViewReadOnly(this.edTaskInterval);
            updateViewReadOnly(this.edTaskInterval);
            updateViewReadOnly(this.edNotes);

            this.swReminderPopupEnabled.setEnabled(false);

            this.edName.setMovementMethod(LinkMovementMethod.getInstance());
            this.edNotes.setMovementMethod(LinkMovementMethod.getInstance());

            this.btnPlayMedia.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.e("initViewScreen", e.toString());
        }
    }

    /**
     * The view stays focusable by keyboard, but a tap no longer focuses it for editing.
     */
    private void updateViewReadOnly(EditText editView) {
        editView.setFocusableInTouchMode(false);
        editView.setFocusable(true);
    }

    /**
     * Restores touch focus. The inputType argument passed by initEditScreen is not applied here.
     */
    private void updateViewEditable(EditText editView, int inputType) {
        editView.setFocusableInTouchMode(true);
        editView.setFocusable(true);
    }

    /**
     * Adds dropdown arrows to the picker fields. Arrow-key movement replaces link movement so name
     * and notes can be edited with a cursor. Watchers are attached on every call, and
     * refreshView's setText calls after this also fire them, which is why refreshView resets
     * isContentChanged at its end.
     */
    private void initEditScreen() {
        try {
            this.edPrayerFile.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    R.drawable.__more_down_white_32dp,
                    0);

            this.edRepeatTask.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    R.drawable.__more_down_white_32dp,
                    0);

            updateViewEditable(this.edName, (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME));
            updateViewEditable(this.edTaskInterval, (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
            updateViewEditable(this.edNotes, (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT));

            this.swReminderPopupEnabled.setEnabled(true);

            this.edName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            this.edNotes.setMovementMethod(ArrowKeyMovementMethod.getInstance());

            registerForContextMenu(this.edName);
            registerForContextMenu(this.edNotes);

            this.edName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit to the name marks the entry dirty, so back asks whether to save.
                    isContentChanged = true;
                }
            });

            this.edTaskInterval.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    isContentChanged = true;
                }
            });


            this.edNotes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    isContentChanged = true;
                }
            });


        } catch (Exception e) {
            Log.e("initEditScreen", e.toString());
        }
    }

    private void refreshView() {
        try {
            this.swReminderPopupEnabled.setVisibility(settings.getSettingBoolean("REMINDER_POPUP", true) ? View.GONE : View.VISIBLE);

            if (getIntent().hasExtra("todo")) {
                ToDoParcel todoParcel = getIntent().getParcelableExtra("todo");
                if (todoParcel != null) {
                    this.toDo = todoParcel.getToDo(context, Db);
                    setValuesFromToDo();
                } else finish();
            } else if (RECORD_ID > 0) {
                if (toDo.openToDo(RECORD_ID)) {
                    setValuesFromToDo();
                } else {
                    finish();
                }
            } else {
                // For a new entry the popup switch starts from the REMINDER_POPUP setting, whose
                // default is true.
                this.swReminderPopupEnabled.setChecked(settings.getSettingBoolean("REMINDER_POPUP", true));

                if (getIntent().hasExtra("BC_NAME")) {
                    this.edName.setTag("");
                    // Name N and phone P become the name "N - P", and the BC_DESCRIPTION extra
                    // goes into the notes.
                    this.edName.setText(getIntent().getStringExtra("BC_NAME") + " - " + getIntent().getStringExtra("BC_PHONE"));
                    this.edNotes.setText(getIntent().getStringExtra("BC_DESCRIPTION"));
                }

                // The default start comes from DateUtils.getDateTime(30). With a DATE extra, that
                // date is joined with the current time string and then shifted by addDateTime with
                // 30 and "M".
                Date defdate = DateUtils.getDateTime(30);
                Calendar cal = Calendar.getInstance();
                if (getIntent().hasExtra("DATE")) {
                    cal.setTime(DateUtils.getDateTime(getIntent().getStringExtra("DATE") + " " + DateUtils.getTimeStr()));
                    defdate = DateUtils.addDateTime(cal.getTime(), 30, "M");
                }

                // An empty media tag is what saveToDo rejects for a new entry, so the user must
                // pick media before saving.
                this.edPrayerFile.setText("");
                this.edPrayerFile.setTag("");
                this.btnPlayMedia.setVisibility(View.GONE);


                this.edStartDate.setText(DateUtils.getLocalDate(defdate));
                this.edStartTime.setText(DateUtils.getLocalTime(defdate));

                // New entries default to repeat code "D" with an interval of 1.
                this.edRepeatTask.setText(Reminder.getRepeatStr("D"));
                this.edRepeatTask.setTag("D");

                this.tilTaskInterval.setVisibility(View.VISIBLE);
                this.edTaskInterval.setText("1");

                // The default end is derived from the start with addDateTime(defdate, 1, "m").
                Date dtEnd = DateUtils.addDateTime(defdate, 1, "m");

                this.edEndDate.setText(DateUtils.getLocalDate(dtEnd));
                this.edEndTime.setText(DateUtils.getLocalTime(dtEnd));
            }

            // Filling the fields by code fired the watchers, so the entry is marked clean again
            // here.
            isContentChanged = false;
        } catch (Exception e) {
            Log.e("updateNotification", e.toString(), e);
        }
    }

    private void setValuesFromToDo() {
        // CONTACT_URI holds "start---end---media name---media path"
        String[] stDetails = toDo.record().getAsString("CONTACT_URI").split("---");
        Date dtStart = DateUtils.getDateTime(stDetails[0]);
        Date dtEnd = DateUtils.getDateTime(stDetails[1]);

        this.edStartDate.setText(DateUtils.getLocalDate(dtStart));
        this.edStartTime.setText(DateUtils.getLocalTime(dtStart));

        this.edRepeatTask.setText(Reminder.getRepeatStr(toDo.reminder.repeatFrq));
        this.edRepeatTask.setTag(toDo.reminder.repeatFrq);

        this.edPrayerFile.setText(stDetails[2]);
        // The stored path is resolved to an absolute File path. The play button is shown only when
        // a file exists at that path.
        File file = new File(stDetails[3]);
        this.edPrayerFile.setTag(file.getAbsolutePath());
        this.btnPlayMedia.setVisibility(file.exists()?View.VISIBLE:View.GONE);

        this.edEndDate.setText(DateUtils.getLocalDate(dtEnd));
        this.edEndTime.setText(DateUtils.getLocalTime(dtEnd));

        this.edTaskInterval.setText(String.valueOf(toDo.reminder.frqDays));

        // The interval is made INVISIBLE rather than GONE for code "N", so the layout keeps its
        // space.
        this.tilTaskInterval.setVisibility((TextUtils.equals("N", toDo.reminder.repeatFrq) ? View.INVISIBLE : View.VISIBLE));

        this.swReminderPopupEnabled.setChecked(toDo.reminder.popup_enabled);

        this.edName.setText(toDo.record().getAsString("TASK_NAME"));
        // The name's tag holds the whole CONTACT_URI string, or "" when it is absent.
        this.edName.setTag(toDo.record().getAsString("CONTACT_URI") == null ? "" : toDo.record().getAsString("CONTACT_URI"));
        this.edNotes.setText(toDo.record().getAsString("TASK_NOTE"));
        updateLastView("todo_list", "LAST_VIEW", "ID", RECORD_ID);
    }

    /**
     * Moves focus to the tapped view and hides the keyboard. In edit mode it returns early, and in
     * view mode it performs no further action.
     */
    public void onReminderClick(View view) {
        try {
            view.requestFocus();

            hideFocus(view);

            if (EditMode) return;

        } catch (Exception e) {
            Log.e("onReminderClick", e.toString());
        }
    }

    /**
     * Shared click handler for the picker fields and the popup switch. It does nothing in view
     * mode.
     */
    public void onEditClick(View view) {
        try {
            final View vw = view;
            vw.requestFocus();
            hideFocus(vw);
            if (!EditMode) return;
            switch (vw.getId()) {
                case R.id.edStartDate:
                    // The callback receives the previous and the chosen value. For a new record, a
                    // changed start date is copied to the end date until the user has set the end
                    // date themselves (tag "1").
                    DateUtils.pickDate(null, edStartDate.getText().toString(), context, (earlier, selected) -> {
                        if (!earlier.equals(selected)) {
                            isContentChanged = true;
                            if (RECORD_ID == 0 && (edEndDate.getTag() == null || !edEndDate.getTag().toString().equals("1")))
                                edEndDate.setText(selected);
                        }
                        edStartDate.setText(selected);
                    });
                    break;
                case R.id.edStartTime:
                    DateUtils.pickTime(null, edStartTime.getText().toString(), context, (earlier, selected) -> {
                        if (!earlier.equals(selected)) {
                            isContentChanged = true;
                            if (RECORD_ID == 0 && (edEndTime.getTag() == null || !edEndTime.getTag().toString().equals("1")))
                                edEndTime.setText(selected);
                        }
                        edStartTime.setText(selected);
                    });
                    break;
                case R.id.edPrayerFile: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Choice 0 opens the media picker with request code 604, which
                    // onActivityResult handles. Any other choice opens a text dialog, prefilled
                    // with the current text only when it starts with "http".
                    builder.setItems(new String[]{"Select Media", "Youtube Video Link"}, (dialog, which) -> {
                        if (which == 0) {
                            startActivityForResult(new Intent(this, Activity_Media_Picker.class), 604);
                        } else {
                            String currentText = edPrayerFile.getText().toString();
                            DialogInput.showString(context, !currentText.startsWith("http") ? "" : currentText, "Type or Paste Youtube URL", url -> {
                                // The URL is stored as both text and tag, because playback and
                                // saving read the tag.
                                edPrayerFile.setText(url);
                                edPrayerFile.setTag(url);
                                isContentChanged = true;
                            });
                        }
                    }).setNegativeButton(R.string.action_cancel, null).show();
                }
                break;
                case R.id.edRepeatTask:
                    android.app.AlertDialog.Builder adRepeat = new android.app.AlertDialog.Builder(context)
                            .setTitle(R.string.msg_select_task_repeat)
                            .setSingleChoiceItems(Reminder.getRepeatStrList(), Reminder.getRepeatStrIndex(edRepeatTask.getTag().toString()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    String repeat = Reminder.getRepeat(item);
                                    // Flags are raised only when the code differs. Example: tag
                                    // "D" and picking "D" leave both isContentChanged and
                                    // reminder.changed as they were.
                                    isContentChanged = (isContentChanged || !repeat.equals(edRepeatTask.getTag().toString()));
                                    toDo.reminder.changed = (toDo.reminder.changed || !repeat.equals(edRepeatTask.getTag().toString()));
                                    edRepeatTask.setTag(repeat);
                                    edRepeatTask.setText(Reminder.getRepeatStr(repeat));
                                    tilTaskInterval.setVisibility(repeat.equals("N") ? View.INVISIBLE : View.VISIBLE);
                                    // Code "C" uses a days hint for the interval, and every other
                                    // code uses the generic interval hint.
                                    if (repeat.equals("C"))
                                        tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_days));
                                    else
                                        tilTaskInterval.setHint(Lang.getString(context, R.string.label_repeat_interval_any));
                                    dialog.cancel();
                                }
                            }).setNeutralButton(R.string.action_cancel, (dialog, which) -> {
                                dialog.dismiss();
                            });
                    adRepeat.show();
                    break;
                case R.id.edEndDate:
                    // Changing the end marks the reminder as changed and not yet reminded, so
                    // saveToDo runs its end-time check. Tag "1" stops later start changes from
                    // overwriting the end.
                    DateUtils.pickDate(null, edEndDate.getText().toString(), context, (earlier, selected) -> {
                        if (!earlier.equals(selected)) {
                            isContentChanged = true;
                            toDo.reminder.changed = true;
                            toDo.reminder.reminded = false;
                            edEndDate.setTag("1");
                        }
                        edEndDate.setText(selected);
                    });
                    break;
                case R.id.edEndTime:
                    DateUtils.pickTime(null, edEndTime.getText().toString(), context, (earlier, selected) -> {
                        if (!earlier.equals(selected)) {
                            isContentChanged = true;
                            toDo.reminder.changed = true;
                            toDo.reminder.reminded = false;
                            edEndTime.setTag("1");
                        }
                        edEndTime.setText(selected);
                    });
                    break;

                case R.id.swReminderPopupEnabled:
                    // Reads the switch state after the click has already toggled it.
                    toDo.reminder.popup_enabled = swReminderPopupEnabled.isChecked();
                    toDo.reminder.changed = true;
                    isContentChanged = true;
                    break;
            }
        } catch (Exception e) {
            Log.e("onEditClick", e.toString());
        }
    }

    /**
     * Handles the play button. An empty tag does nothing. A tag starting with "http" is started as
     * an intent carrying that URI. Otherwise the tag is treated as a local path and opened with
     * Activity_Browse.openAFile, but only if the file exists.
     */
    public void onClick(View view) {

        try {
            switch (view.getId()){
                case R.id.btnPlayMedia:
                    String filePath=edPrayerFile.getTag().toString();

                    if(TextUtils.isEmpty(filePath))
                        return;

                    if(filePath.startsWith("http")){ // if it is a url;
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(filePath));
                        startActivity(intent);
                    } else {
                        // for local files;
                        File f=new File(filePath);
                        if(f.exists()){
                            Activity_Browse.openAFile(this, f);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. For request 604 the picked NAME fills the name only
        // when it is empty. The play button shows when the file exists or the path starts with
        // "http".
        if (resultCode == RESULT_OK) {
            try{
                switch (requestCode) {
                    case 604:
                            if(edName.getText().toString().isEmpty()) {
                                edName.setText(data.getStringExtra("NAME"));
                            }
                            String path=data.getStringExtra("MEDIA_PATH");
                            edPrayerFile.setText(data.getStringExtra("MEDIA_NAME"));
                            edPrayerFile.setTag(path);
                            File f=new File(path);
                            this.btnPlayMedia.setVisibility((f.exists() || path.startsWith("http")) ? View.VISIBLE : View.GONE );
                            isContentChanged=true;
                        break;
                }
            }catch (Exception e){
                Log.e("onActivityResult",e.toString());
            }
        }
        // super is called for every result, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no changes, the original intent is returned with RES_REFRESH and the activity finishes.
     * With changes, the user is asked whether to save.
     */
    @Override
    public void onBackPressed() {
        hideFocus(edName);
        if (isContentChanged)
            confirmCancel();
        else {
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mainMenu = menu;
        // The SEND extra swaps in the send/close menu, whose send action also runs saveToDo.
        if (getIntent().getBooleanExtra("SEND", false)) {
            getMenuInflater().inflate(R.menu.ja_menu_send_close, menu);
        } else {
            getMenuInflater().inflate(((RECORD_ID > 0 && !EditMode) ? R.menu.ja_menu_edit_delete_close : R.menu.ja_menu_save_cancel), menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is removed when the screen was launched from a reminder, and the save-to-contact
        // item is removed whenever the inflated menu has it.
        if (getIntent().getBooleanExtra("FROM_REMINDER", false)) {
            menu.removeItem(R.id.action_search);
        }

        try {
            if (menu.findItem(R.id.action_savetocontact) != null) {
                menu.removeItem(R.id.action_savetocontact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(context, "");
                break;
            case R.id.action_delete:
                // The callback runs after deletion and clears the dirty flag, so onBackPressed
                // finishes at once with RES_REFRESH instead of asking about saving.
                toDo.deleteToDo(RECORD_ID, new Runnable() {
                    @Override
                    public void run() {
                        isContentChanged = false;
                        onBackPressed();
                    }
                });
                break;
            case R.id.action_edit:
                refreshScreen(true);
                break;
            case R.id.action_close:
            case R.id.action_cancel:
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_send_now:
            case R.id.action_save:
                saveToDo();
                break;
            case R.id.action_savetocontact:
                if (numbers != null && numbers.size() > 0) {
                    CommunicationUtils.saveToContacts(context, 0, numbers);
                }
                break;
        }

        // Returns false for every item, including the ones it handles.
        return false;
    }

    /**
     * Checks run in order: a non-blank name, then media for a new entry, then the reminder time.
     * Each failure shows a toast and keeps the screen open.
     */
    public void saveToDo() {
        try {
            if (edName.getText().toString().trim().equals("")) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_enter_name));
                return;
            }
            if(RECORD_ID==0 && edPrayerFile.getTag().toString().isEmpty()){
                MsgHelper.ToastIt(Lang.getString(context, R.string.please_select_prayer_media));
                return;
            }

            if (RECORD_ID == 0) {
                toDo.reminder.reminded = false;
            }

            // The displayed local date and time are converted to storage form. The start goes into
            // TASK_TIME and remindOn, while the end is stored only inside CONTACT_URI.
            String dateTxt = DateUtils.localToDate(edStartDate.getText().toString());
            String timeTxt = DateUtils.localToTime(edStartTime.getText().toString());
            String endDateTime = DateUtils.localToDate(edEndDate.getText().toString())+" " + DateUtils.localToTime(edEndTime.getText().toString());

            Date dtEnd = DateUtils.getDateTime(endDateTime);

            Calendar cal = Calendar.getInstance();

            // The time check runs only for new entries or changed reminders. Example: editing just
            // the notes of a stored record leaves needsreminder false, so any end time passes.
            // Otherwise a diffInMinutes(now, end) above 20 is rejected.
            Boolean needsreminder = (RECORD_ID == 0 || toDo.reminder.changed);
            boolean isReminderTimeInvalid = ((needsreminder && DateUtils.diffInMinutes(cal.getTime(), dtEnd) > 20L));
            if (isReminderTimeInvalid) {
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminder_time_error));
                return;
            }

            // A hidden switch leaves popup_enabled as it was, which the switch's click handler may
            // already have set.
            if (swReminderPopupEnabled.getVisibility() == View.VISIBLE) {
                toDo.reminder.popup_enabled = swReminderPopupEnabled.isChecked();
            }

            ContentValues data = new ContentValues();
            data.put("LAST_TIME", DateUtils.getDateTimeStr());
            data.put("TASK_NAME", edName.getText().toString());
            data.put("TASK_TYPE", "PRAY");
            data.put("TASK_TIME", dateTxt + " " + timeTxt);
            data.put("TASK_NOTE", edNotes.getText().toString());
            // This layout must match the split in setValuesFromToDo. A name or path containing
            // "---" would shift the parts when the record is read back.
            data.put("CONTACT_URI", dateTxt + " " + timeTxt + "---" + endDateTime+"---"+edPrayerFile.getText().toString()+"---"+edPrayerFile.getTag().toString());
            data.put("ASSET_ID", "0");
            data.put("MSG_TYPE", 0);

            // Attachments are cleared on every save, so a prayer entry is stored without
            // attachments.
            toDo.attachments.alAttachments.clear();

            // The reminder also counts as changed when the start differs from the previous
            // remindOn.
            toDo.reminder.changed = (toDo.reminder.changed || !(toDo.reminder.remindOn.equals(dateTxt + " " + timeTxt)));
            toDo.reminder.enabled = true;
            toDo.reminder.remindOn = (dateTxt + " " + timeTxt);
            toDo.reminder.msgMode = "JAM";
            toDo.reminder.msgAlt = "JAM";
            toDo.reminder.repeatFrq = edRepeatTask.getTag().toString();
            // Empty or non-integer interval text makes parseInt throw. The catch below shows the
            // exception as a toast and nothing is saved.
            toDo.reminder.frqDays = Integer.parseInt(edTaskInterval.getText().toString());

            if (getIntent().getBooleanExtra("AS_RESULT", false)) {
                toDo.setRecord(data);
                getIntent().putExtra("todo", new ToDoParcel(toDo));
                setResult(RESULT_OK, getIntent());
            } else {
                toDo.saveOrUpdate(RECORD_ID, data);
                setResult(RES_REFRESH, getIntent());
            }

            // After a successful save, the reminder is dropped from the missed-reminder list and
            // the priority widget is refreshed.
            NotificationAlert.removeMissedReminderIDFromList(context, toDo.reminder.ID);
            Widget_PriorityList.updateForced(this);
            isContentChanged = false;
            hideFocus(((getCurrentFocus() == null) ? this.edNotes : getCurrentFocus()));
            finish();
        } catch (Exception e) {
            MsgHelper.ToastIt(e.toString());
        }
    }

    /**
     * Yes runs saveToDo, and the dialog stays closed even if validation then blocks the save. No
     * finishes without setting a result.
     */
    public void confirmCancel() {
        if (isContentChanged) {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.action_confirm)
                    .setMessage(R.string.msg_save_changes)
                    .setPositiveButton(R.string.action_yes_need, new DialogInterface.OnClickListener() {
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
            })
                    .setCancelable(true).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            hideFocus(getCurrentFocus());
            // Clearing the static reference stops other code from reaching a destroyed instance.
            activityToDoEntryPrayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
