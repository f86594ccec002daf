package main.java.com.selvavia._new_ui.module_quick_reminder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DurationController;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_QuickReminderSet extends ActivityEx implements View.OnClickListener {

    /**
     * Id of the reminder being edited, read from the "ID" extra with 0 as the default. A non-zero
     * value makes saveReminder remove the old QuickReminders entry so the saved one replaces it.
     */
    int ID = 0;

    EditText edReminderNote, edContactName, edContactNumber;
    ImageButton btnClearText, btnSelectNote, imgbtnCallLog, imgbtnContact;
    LinearLayout llContactInfo;
    DurationController mDurationController;
    QuickReminderNotes quickReminderNotes;
    QuickReminders quickReminders;

    /**
     * This same list instance is handed to caNotesList, so it is cleared and refilled in place
     * rather than replaced. Picker positions and onItemView positions index straight into it.
     */
    private ArrayList<QuickReminderNotes.Record> alNotesList;
    private CustomAdapter<QuickReminderNotes.Record> caNotesList;
    /**
     * Set true only when onCreate opens the picker on its own. Both picker choices clear it before
     * the dialog dismisses, so only a dismissal without a choice finds it still true and closes
     * the activity.
     */
    private boolean bDialogCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the window wake the screen and appear over the keyguard when it is
        // launched while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // setShowWhenLocked and setTurnScreenOn exist on Activity only from API level 27, so they
        // are called only when this check passes.
        if (PermissionManager.is27()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        setContentView(R.layout.__activity_quickreminder_set);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is 96% of the screen and is truncated to an int, for example 1080 px gives 1036;
        // height wraps the content.
        getWindow().setLayout((int) (dm.widthPixels * 0.960), WindowManager.LayoutParams.WRAP_CONTENT);

        edReminderNote = findViewById(R.id.edReminderNote);
        btnClearText = findViewById(R.id.btnClearText);
        btnSelectNote = findViewById(R.id.btnSelectNote);

        llContactInfo = findViewById(R.id.llContactInfo);
        edContactName = findViewById(R.id.edContactName);
        edContactNumber = findViewById(R.id.edContactNumber);
        imgbtnContact = findViewById(R.id.imgbtnContact);
        imgbtnCallLog = findViewById(R.id.imgbtnCallLog);

        // The duration field is the only timing input shown, and its hint reads as a "remind in"
        // label.
        mDurationController = new DurationController(this, null);
        mDurationController.setTimingsVisibility(View.GONE);
        mDurationController.setDurationHint(R.string.label_remind_in);

        quickReminders = new QuickReminders(context);
        quickReminderNotes = new QuickReminderNotes(context, Db);
        // Must run after quickReminderNotes is created, because it loads the notes list from it to
        // fill the picker adapter.
        prepareQuickReminderNotesList();

        ID = getIntent().getIntExtra("ID", 0);
        // When no stored reminder comes back for this ID, the shared-text extras are tried next,
        // and failing those the picker is opened.
        QuickReminders.QuickReminder reminder = quickReminders.getAReminder(ID);
        if (reminder != null) {
            edReminderNote.setText(reminder.mReminderNote);
            edContactName.setText(reminder.mContactName);
            edContactNumber.setText(reminder.mContactNumber);
            mDurationController.setDuration(reminder.mReminderDuration).delayFocus(true);
        } else if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            edReminderNote.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            if (getIntent().hasExtra("name")) {
                edContactName.setText(getIntent().getStringExtra("name"));
            }
            if (getIntent().hasExtra("number")) {
                edContactNumber.setText(getIntent().getStringExtra("number"));
            }
            if (getIntent().hasExtra("duration")) {
                // The fallback of 10 is never used here, since the extra's presence was checked
                // first.
                mDurationController.setDuration(getIntent().getIntExtra("duration", 10));
            }
            // Shown directly because setText runs before the TextWatcher below is attached, so the
            // watcher does not update this button yet.
            btnClearText.setVisibility(View.VISIBLE);
        } else {
            // The picker is posted 100 ms later instead of being shown inside onCreate, with the
            // flag set so that closing it without a choice finishes the activity.
            edReminderNote.postDelayed(() -> {
                bDialogCancelled = true;
                onClick(btnSelectNote);
            }, 100);
        }

        // The recent-call marker text is fixed: it cannot be edited, and it needs the contact row.
        // The same two rules are applied again when a note is picked.
        edReminderNote.setEnabled(!edReminderNote.getText().toString().equals(QuickReminders._QUICK_REMINDER_RECENT_CALL));
        llContactInfo.setVisibility(edReminderNote.getText().toString().equals(QuickReminders._QUICK_REMINDER_RECENT_CALL) ? View.VISIBLE : View.GONE);

        edReminderNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is visible only while the note is non-empty.
                btnClearText.setVisibility(edReminderNote.getText().toString().equals("") ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        hideFocus(mDurationController.edDuration);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The DurationController gets first chance at every click; when it reports the click as
        // handled, nothing below runs.
        if (mDurationController.handleClick(view)) return;

        switch (view.getId()) {
            // Cancel and close both leave through onBackPressed, so the caller still gets
            // RES_REFRESH.
            case R.id.btnAction1:
            case R.id.imgBtnClose:
                onBackPressed();
                break;
            case R.id.btnAction2:
                saveReminder();
                break;
            // Returns to free-text mode, undoing the recent-call lock and hiding the contact row.
            case R.id.btnClearText:
                llContactInfo.setVisibility(View.GONE);
                btnClearText.setVisibility(View.GONE);
                edReminderNote.setEnabled(true);
                edReminderNote.setText("");
                edReminderNote.requestFocus();
                break;

            case R.id.btnSelectNote:
                // The picker lists caNotesList. Picking an item fills note and duration, "add new"
                // empties the note for typing, and Close only dismisses.
                new AlertDialog.Builder(Activity_QuickReminderSet.this)
                        .setAdapter(caNotesList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                bDialogCancelled = false;
                                // which indexes alNotesList directly because it is the adapter's
                                // backing list.
                                edReminderNote.setText(alNotesList.get(which).NOTE);
                                mDurationController.setDuration(alNotesList.get(which).DURN);
                                btnClearText.setVisibility(View.VISIBLE);
                                edReminderNote.setEnabled(!edReminderNote.getText().toString().equals(QuickReminders._QUICK_REMINDER_RECENT_CALL));
                                llContactInfo.setVisibility(edReminderNote.getText().toString().equals(QuickReminders._QUICK_REMINDER_RECENT_CALL) ? View.VISIBLE : View.GONE);
                                // For an editable note, focus moves to the duration. For the
                                // recent-call note, the call-log permission flow starts at once so
                                // a number can be chosen.
                                if (edReminderNote.isEnabled()) {
                                    mDurationController.delayFocus(true);
                                } else {
                                    checkPermissionAndClick(imgbtnCallLog);
                                }
                            }
                        })
                        .setPositiveButton(R.string.action_add_new, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                bDialogCancelled = false;
                                llContactInfo.setVisibility(View.GONE);
                                btnClearText.setVisibility(View.GONE);
                                edReminderNote.setEnabled(true);
                                edReminderNote.setText("");
                                edReminderNote.requestFocus();
                                edReminderNote.postDelayed(() -> {
                                    // Runs after this dialog's dismiss listener has already
                                    // cleared the flag. It stays clear, so a later picker opened
                                    // from btnSelectNote and closed without a choice keeps the
                                    // activity open.
                                    bDialogCancelled = false;
                                    showFocus(edReminderNote);
                                }, 100);
                            }
                        })
                        .setNegativeButton(R.string.action_close, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Only an auto-opened picker closed without a choice, for example
                                // with Close or back, reaches onBackPressed here.
                                if (bDialogCancelled) onBackPressed();
                                bDialogCancelled = false;
                            }
                        })
                        .show();
                break;

            case R.id.imgbtnCallLog:
            case R.id.imgbtnContact:
                checkPermissionAndClick(view);
                break;
        }
    }

    /**
     * Maps each button to its permission group; any other view leaves perm null and nothing is
     * requested.
     */
    private void checkPermissionAndClick(View btn) {
        String perm[] = null;
        switch (btn.getId()) {
            case R.id.imgbtnCallLog:
                perm = PermissionManager.PERMISSION_CALL_LOG;
                break;
            case R.id.imgbtnContact:
                perm = PermissionManager.PERMISSION_CONTACTS;
                break;
        }
        if (perm != null) {
            // perm is assigned in the switch, so it is not effectively final and cannot be
            // captured by the anonymous callback; this final copy can.
            final String perm2[] = perm;
            PermissionManager.getInstance(this)
                    .set(new PermissionManager.AfterPermissions() {
                        @Override
                        public void afterResult(int requestCode) {
                            // The result is re-checked, so a denied request simply ends here
                            // without opening any picker.
                            if (PermissionManager.hasSelfPermission(Activity_QuickReminderSet.this, perm2)) {
                                validatePermissionAndClick(btn);
                            }
                        }
                    })
                    .request(perm);
        }
    }

    private void validatePermissionAndClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtnContact:
                // 240 is the request code that onActivityResult matches to read the picked
                // contact.
                CommunicationUtils.pickContact(this, 240);
                break;
            case R.id.imgbtnCallLog:
                startActivityForResult(new Intent(this, Activity_CallLogSMSContactPick.class), REQ_CALLLOG);
                break;
        }
    }

    /**
     * The adapter is built only on the first call; every call reloads the notes and refills the
     * list.
     */
    private void prepareQuickReminderNotesList() {
        try {
            if (caNotesList == null) {
                alNotesList = new ArrayList<>();
                caNotesList = new CustomAdapter<>(this, R.layout.ja_lv_quicknotes, R.id.tvItem, alNotesList, new CustomAdapter.AdapterCallbacks() {
                    @Override
                    public void onItemView(final int position, View rowView) {
                        try {
                            TextView tvItem = rowView.findViewById(R.id.tvItem);
                            ImageView imgDelete = rowView.findViewById(R.id.imgDelete);
                            tvItem.setText(alNotesList.get(position).NOTE);
                            // The recent-call entry gets no delete icon, so it cannot be removed
                            // from the picker.
                            if (alNotesList.get(position).NOTE.equals(QuickReminders._QUICK_REMINDER_RECENT_CALL)) {
                                imgDelete.setVisibility(View.GONE);
                            } else {
                                imgDelete.setVisibility(View.VISIBLE);
                                imgDelete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AlertDialog.Builder(context)
                                                .setTitle(R.string.action_confirm)
                                                .setMessage(R.string.msg_delete_confirm)
                                                .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // The row is dropped from the list only when the
                                                        // stored note was deleted; position is the one
                                                        // captured when the row was bound.
                                                        if (quickReminderNotes.delete(alNotesList.get(position).NOTE)) {
                                                            alNotesList.remove(position);
                                                            caNotesList.notifyDataSetChanged();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(R.string.action_no_no, null)
                                                .show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("onItemView", e.toString());
                        }
                    }
                });
                caNotesList.bAddNull = false;
            }
            // getList refreshes recordsList, which is then merged into the just-cleared
            // alNotesList before the adapter is notified.
            quickReminderNotes.getList();
            alNotesList.clear();
            caNotesList.mergeLists(quickReminderNotes.recordsList, alNotesList);
            caNotesList.notifyDataSetChanged();

            edReminderNote.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btnClearText.setVisibility(edReminderNote.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Log.e("prepareQuickReminderNotesList", e.toString());
        }
    }

    public void saveReminder() {
        try {
            // A number is required only when the contact row is visible, which is the recent-call
            // case.
            if (llContactInfo.getVisibility() == View.VISIBLE && edContactNumber.getText().toString().equals("")) {
                edContactNumber.setError(Lang.getString(context, R.string.msg_field_required));
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_field_required));
                return;
            }

            int duration = mDurationController.getDuration();
            String durnType = mDurationController.getDurnType();
            // Anything beyond 60 minutes is saved as a ToDo instead of a quick reminder
            if (!durnType.equals("M") || duration > 60) {
                ToDo todo;
                String taskName, taskNote;
                // With a contact, the task is named after the contact, for example "Alex" and
                // "12345" give "Alex 12345", and the note text moves into TASK_NOTE.
                if (llContactInfo.getVisibility() == View.VISIBLE) {
                    taskName = edContactName.getText().toString() + " " + edContactNumber.getText().toString();
                    taskNote = edReminderNote.getText().toString();
                } else {
                    taskName = edReminderNote.getText().toString();
                    taskNote = "";
                }
                todo = new ToDo(this, Db);
                ContentValues cvReminder = new ContentValues();
                // LAST_TIME is the current time, while TASK_TIME and remindOn are both offset from
                // now by the entered duration and type.
                cvReminder.put("LAST_TIME", DateUtils.getDateTimeStr());
                cvReminder.put("TASK_NAME", taskName);
                cvReminder.put("TASK_TYPE", llContactInfo.getVisibility() == View.VISIBLE ? "CALL" : "");
                cvReminder.put("TASK_TIME", DateUtils.getDateTimeStr(duration, durnType));
                cvReminder.put("TASK_NOTE", taskNote);
                cvReminder.put("CONTACT_URI", "");
                cvReminder.put("ASSET_ID", "0");
                todo.reminder.changed = true;
                todo.reminder.enabled = true;
                todo.reminder.remindOn = DateUtils.getDateTimeStr(duration, durnType);
                todo.reminder.repeatFrq = "N";
                todo.reminder.frqDays = 1;
                todo.reminder.snooze_total = 0.0;
                todo.attachments.alAttachments.clear();
                todo.saveOrUpdate(0, cvReminder);
                if (ID != 0) {
                    quickReminders.removeAReminder(ID);
                }
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_saved_to_todos));
                onBackPressed();
            } else {
                // Here the old entry goes first and the new one is then added, so editing replaces
                // instead of duplicating.
                if (ID != 0) {
                    quickReminders.removeAReminder(ID);
                }
                // Usage is recorded against the note text with the duration as a string, alongside
                // adding the reminder itself.
                quickReminderNotes.updateUsage(edReminderNote.getText().toString(), String.valueOf(duration));
                quickReminders.addReminder(edReminderNote.getText().toString(), duration, edContactName.getText().toString(), edContactNumber.getText().toString());
                onBackPressed();
            }
        } catch (Exception e) {
            // Failures are only logged; the activity stays open with the input intact.
            Log.e("saveReminder", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        hideFocus(mDurationController.edDuration);
        // The launching intent, including its ID extra, is passed back with RES_REFRESH on each
        // close path in this activity.
        setResult(RES_REFRESH, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks change nothing, but super is still called for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 240:
                    CommunicationUtils.NumberData nameNumberObj = CommunicationUtils.getPickContactResult(context, intent);
                    edContactName.setText(nameNumberObj.name);
                    edContactNumber.setText(nameNumberObj.number);
                    mDurationController.delayFocus(true);
                    break;
                case REQ_CALLLOG:
                    // The call-log picker answers either with name and number extras or with a
                    // contact Uri in the data field.
                    if (intent.getData() == null) {
                        edContactName.setText(intent.getStringExtra("name"));
                        edContactNumber.setText(intent.getStringExtra("number"));
                    } else {
                        ContactData contactData = new ContactData(context);
                        contactData.getContactData(intent.getData());
                        edContactName.setText(contactData.DISPLAY_NAME);
                        // Only the first phone number stored for the picked contact is used.
                        edContactNumber.setText(contactData.PhoneNumberList.get(0).getAsString("NUMBER"));
                    }
                    mDurationController.delayFocus(true);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
