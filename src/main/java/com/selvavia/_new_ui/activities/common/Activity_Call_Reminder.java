/*
 * Shows a small call-reminder popup that can appear over the lock screen, driven by the intent
 * extras "number", "mode", "missedCall", "reminderCall" and "reminderCallID". onCreate fills the
 * views and picks one of two layouts. After an ordinary call, it offers a quick reminder in N
 * minutes and a checkbox that turns these prompts off. For a call started from a stored reminder,
 * it loads that reminder row and shows call, snooze and complete controls. onClick sends each
 * button to its action, and many actions end with finish(). The static instance lets
 * closeWindowIf() close the open popup from elsewhere.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogCompleted;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminderNotes;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class Activity_Call_Reminder extends ActivityEx {

    /**
     * CALLING_NAME is left empty when the contact lookup finds nothing or only echoes the number,
     * so display code can test for "" and drop the " - " separator.
     */
    private String CALLING_NUMBER = "", CALLING_NAME = "", CALLING_MODE = "";
    private boolean isMissedCall = true, isReminderCall = false;
    private int iReminderCallID = 0, iReminderPID = 0;
    private QuickReminderNotes quickReminderNotes;
    private String sTodoType = "", sReminderType = "T", sReminderDesc = "", sReminderMemo = "";
    ImageView imgCallMode;
    TextView tvInfoTitle, tvInfo;
    EditText edMinutes;
    CheckBox cbDisable;
    LinearLayout llReminderControls;
    Settings mSettings;
    /**
     * Points at the most recently created popup; closeWindowIf() finishes it, and onDestroy clears
     * it.
     */
    public static Activity_Call_Reminder instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            // Without a "number" extra there is nothing to show, so the activity closes before it
            // changes window flags or inflates a layout.
            if (!getIntent().hasExtra("number")) {
                finish();
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // When PermissionManager.is27() holds, the method forms of show-when-locked and
            // turn-screen-on are set in addition to the window flags above.
            if (PermissionManager.is27()) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            setContentView(R.layout.__activity_call_reminder);
        } catch (Exception e) {
            finish();
            return;
        }
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Window width is 96% of the screen, e.g. a 1080 px wide screen gives 1036 px after
            // the int cast truncates 1036.8.
            getWindow().setLayout((int) (metrics.widthPixels * 0.96), ViewGroup.LayoutParams.WRAP_CONTENT);

            imgCallMode = findViewById(R.id.imgCallMode);
            tvInfoTitle = findViewById(R.id.tvInfoTitle);
            tvInfo = findViewById(R.id.tvInfo);
            edMinutes = findViewById(R.id.edMinutes);
            cbDisable = findViewById(R.id.cbDisable);
            llReminderControls = findViewById(R.id.llReminderControls);

            CALLING_NUMBER = getIntent().getStringExtra("number");
            CALLING_MODE = getIntent().getStringExtra("mode");
            CALLING_NAME = ContactData.getName(context, CALLING_NUMBER);
            // E.g. a lookup that returns "5551234" for number "5551234" leaves the name empty, so
            // tvInfo shows the number alone.
            CALLING_NAME = (CALLING_NAME != null && !CALLING_NAME.equals("") && !CALLING_NAME.equals(CALLING_NUMBER)) ? CALLING_NAME : "";
            isMissedCall = getIntent().getBooleanExtra("missedCall", true);
            // Both booleans default to true, so an intent without "reminderCall" opens the
            // reminder layout.
            isReminderCall = getIntent().getBooleanExtra("reminderCall", true);
            iReminderCallID = getIntent().getIntExtra("reminderCallID", 0);

            quickReminderNotes = new QuickReminderNotes(context, Db);

            imgCallMode.setImageResource(CALLING_MODE.equals("IN") ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
            tvInfo.setText(CALLING_NAME + (CALLING_NAME.equals("") ? "" : " - ") + CALLING_NUMBER);
            // The minutes field starts from the DURN last saved for recent-call quick reminders,
            // falling back to 5 when no such note exists.
            if (quickReminderNotes.openCnd(" NOTE='" + QuickReminders._QUICK_REMINDER_RECENT_CALL + "'")) {
                edMinutes.setText(String.valueOf(quickReminderNotes.record().getAsInteger("DURN")));
            } else {
                edMinutes.setText("5");
            }

            // Selecting all on focus lets typed digits replace the current value instead of
            // appending to it.
            edMinutes.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) edMinutes.selectAll();
            });
            edMinutes.clearFocus();

            mSettings = new Settings(context, Db);
            // A plain call shows the disable checkbox and caller info, then returns early and
            // skips the reminder query entirely.
            if (!isReminderCall) {
                cbDisable.setVisibility(View.VISIBLE);
                tvInfoTitle.setVisibility(View.VISIBLE);
                tvInfo.setVisibility(View.VISIBLE);
                llReminderControls.setVisibility(View.GONE);
                return;
            } else {
                cbDisable.setVisibility(View.GONE);
                tvInfoTitle.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
                llReminderControls.setVisibility(View.VISIBLE);
            }
            // The cursor is closed in finally, so it is released even if a column read throws.
            Cursor c = Db.rawQuery(Reminder.getRemindersQuery(context, " AND R.ID='" + iReminderCallID + "' "), null);
            try {
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    sReminderType = c.getString(c.getColumnIndex("TYPE"));
                    iReminderPID = c.getInt(c.getColumnIndex("ID"));
                    sReminderDesc = c.getString(c.getColumnIndex("DESCRIPTION"));
                    String sRemCat = c.getString(c.getColumnIndex("CATG"));
                    sTodoType = c.getString(c.getColumnIndex("TASK_TYPE"));
                    // E.g. category "Work", name "Bob", description "Pay bill" gives "Work: Bob:
                    // Pay bill". An empty category gives "Bob: Pay bill", an empty name "Work: Pay bill".
                    String sTodoInfo = sRemCat + (sRemCat.equals("") || c.getString(c.getColumnIndex("NAME")).equals("") ? "" : ": ") + c.getString(c.getColumnIndex("NAME"));
                    sTodoInfo += (sTodoInfo.equals("") ? "" : ": ") + sReminderDesc;
                    tvInfoTitle.setText(sTodoInfo);
                    tvInfo.setText(DateUtils.getLocalDateTime(c.getString(c.getColumnIndex("REMIND_ON"))));
                    tvInfoTitle.setVisibility(View.VISIBLE);
                    tvInfo.setVisibility(View.VISIBLE);
                }
            } finally {
                if (c != null) c.close();
            }

        } catch (Exception e) {
            // Any failure while building the view closes the popup rather than leaving it half
            // filled.
            finish();
        }
    }

    /**
     * Exceptions from every action are logged and swallowed, so a failed action leaves the popup
     * open.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnClose:
                case R.id.imgBtnClose:
                    finish();
                    break;
                case R.id.cbDisable:
                    // The checkbox means "disable", so the stored value is its negation, written
                    // both to Settings and to Pref; ticking it stores "false".
                    mSettings.setSetting("QREMINDER_MISSEDCALLS", String.valueOf(!cbDisable.isChecked()));
                    Pref.init(context).setBoolean("QREMINDER_MISSEDCALLS", !cbDisable.isChecked());
                    break;
                case R.id.btnCallNow:
                    // before() stores the reminder id and cleaned number in
                    // Receiver_CallsInOut.CallFromReminder ahead of dialing; after() resets that
                    // record if the call did not launch and closes the popup if it did.
                    CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_CALL, CALLING_NUMBER, null, null, null, null, null, null, new CommunicationUtils.CommunicationListener() {
                        @Override
                        public boolean before(int type, String number) {
                            if (isReminderCall) {
                                Receiver_CallsInOut.CallFromReminder.set(iReminderCallID, PhoneNumberCleaner.format(number));
                            }
                            return false;
                        }

                        @Override
                        public void after(int type, String number, boolean launched) {
                            if (!launched) {
                                Receiver_CallsInOut.CallFromReminder.reset();
                            } else {
                                finish();
                            }
                        }
                    });
                    break;
                case R.id.btnMinus:
                    // Minus and plus step by one minute within 1..60, as enforced in
                    // changeValueFor.
                    changeValueFor(-1, 60);
                    break;
                case R.id.btnPlus:
                    changeValueFor(1, 60);
                    break;
                case R.id.btnOK:
                    // An empty field falls back to 5; non-numeric text makes parseInt throw, which
                    // is caught and logged below.
                    if (edMinutes.getText().toString().isEmpty()) edMinutes.setText("5");
                    int minutes = Integer.parseInt(edMinutes.getText().toString());
                    if (isReminderCall) {
                        // A reminder call is snoozed by the entered minutes in unit "M", with the
                        // due time computed from now by DateUtils.getDateTimeStr.
                        Reminder.snoozeReminder(Activity_Call_Reminder.this, iReminderCallID, sReminderType, true, "M", minutes, DateUtils.getDateTimeStr(minutes, "M"), 0, true);
                        finish();
                    } else {
                        QuickReminders mReminders = new QuickReminders(context);
                        // The entered minutes are saved as the next default for recent-call
                        // reminders before the new quick reminder is added.
                        quickReminderNotes.updateUsage(QuickReminders._QUICK_REMINDER_RECENT_CALL, edMinutes.getText().toString());
                        mReminders.addReminder(QuickReminders._QUICK_REMINDER_RECENT_CALL, minutes, CALLING_NAME, CALLING_NUMBER);
                        finish();
                    }
                    break;
                case R.id.btnCompleted:
                    updateReminder();
                    break;
                case R.id.btnSnooze:
                    snoozeReminder();
                    break;
            }
        } catch (Exception e) {
            Log.e("onClick", e.toString());
        }
    }

    private void updateReminder() {
        try {
            if ("T".equals(sReminderType)) {
                ToDo td = new ToDo(context, Db);
                td.openToDo(iReminderPID);
                sReminderMemo = td.record().getAsString("TASK_NOTE");
                DialogCompleted.show(context, sReminderDesc, "T", sTodoType, sReminderMemo, (ok, freq_type, repeat, freq_type_val, repeat_till, repeat_count, memo) -> {
                    if (ok) {
                        if (repeat) {
                            ToDo.repeatATimerTodo(context, iReminderPID, freq_type, freq_type_val, repeat_till, repeat_count, memo);
                        } else {
                            Reminder.updateCompleted(context, iReminderCallID, sReminderType, 0, true, freq_type, memo);
                        }
                        finish();
                    }
                });
            } else {
                Reminder.updateCompleted(context, iReminderCallID, sReminderType, 0, true, false, "");
                finish();
            }
        } catch (Exception e) {
            Log.e("snoozeReminder", e.toString());
        }
    }

    /**
     * DialogSnooze performs the snooze itself; the one-flag callback hides the keyboard and closes
     * the popup when closeRem is true, while the five-argument overload does nothing.
     */
    private void snoozeReminder() {
        DialogSnooze.show(context, sReminderDesc, iReminderCallID, sReminderType, new DialogSnooze.AfterDialog() {
            @Override
            public void run(boolean closeRem) {
                EditFx.hideFocus(context, getCurrentFocus());
                if (closeRem) finish();
            }

            @Override
            public void run(boolean closeRem, boolean repeat, String freq_type, int freq_type_val, String repeat_till) {
            }
        });
    }

    /**
     * Adds num, caps at maxval when maxval is positive, and floors at 1. E.g. "60" plus 1 gives
     * 61, capped to 60; "1" minus 1 gives 0, shown as 1; an empty field counts as 0, so minus
     * gives -1, shown as 1.
     */
    private void changeValueFor(int num, int maxval) {
        try {
            if (edMinutes.getText().toString().equals("")) edMinutes.setText("0");
            int value = Integer.parseInt(edMinutes.getText().toString());
            value += num;
            value = maxval > 0 && value > maxval ? maxval : value;
            edMinutes.setText(String.valueOf(value > 0 ? value : 1));
            edMinutes.clearFocus();
        } catch (Exception e) {
            Log.e("changeValueFor", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still pointing here, so destroying an older popup does not drop the
        // reference to a newer one.
        if (instance == this) instance = null;
        hideFocus(edMinutes);
        super.onDestroy();
    }

    /**
     * Lets other code close whichever popup is open; nothing happens when none is.
     */
    public static void closeWindowIf() {
        try {
            if (instance != null) {
                instance.finish();
                instance = null;
            }
        } catch (Exception e) {
            Log.e("closeWindowIf", e.toString());
        }
    }
}
