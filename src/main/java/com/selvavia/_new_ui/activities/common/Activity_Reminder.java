/*
 * Lets the user switch a reminder on or off and pick its date and time, then hands the edited
 * reminder back to the caller. onCreate fills the fields with defaults through reset and, when the
 * intent carries a "reminder" extra, overwrites them from the parsed Reminder. enableDisable keeps
 * the date-time row visible only while the switch is on. onClick handles the switch, both picker
 * fields, OK and Cancel. OK runs validateOldDate, rebuilds the stored date-time string, updates
 * the reminder and returns it in the same intent extra.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Activity_Reminder extends ActivityEx {

    /**
     * Parsed from the "reminder" intent extra; stays null when the activity starts without that
     * extra.
     */
    private Reminder reminder;
    private SwitchCompat swReminderEnabled;
    private EditText edReminderDate, edReminderTime;
    private LinearLayout llReminderDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_reminder);
        swReminderEnabled = findViewById(R.id.swReminderEnabled);
        edReminderDate = findViewById(R.id.edReminderDate);
        edReminderTime = findViewById(R.id.edReminderTime);
        llReminderDateTime = findViewById(R.id.llReminderDateTime);
        // Defaults go in first so that a reminder extra, when present, overwrites them.
        reset();
        if (getIntent().hasExtra("reminder")) {
            reminder = new Reminder(this, Db, getIntent().getStringExtra("reminder"));
            swReminderEnabled.setChecked(reminder.enabled);
            Date date = DateUtils.getDateTime(reminder.remindOn);
            edReminderDate.setText(DateUtils.getLocalDate(date));
            edReminderTime.setText(DateUtils.getLocalTime(date));
        }
        // Runs after the fields are loaded so the row's visibility matches the loaded switch
        // state.
        enableDisable();
    }

    public void reset() {
        Date date = DateUtils.getDateTime(30);
        swReminderEnabled.setChecked(false);
        edReminderDate.setText(DateUtils.getLocalDate(date));
        edReminderTime.setText(DateUtils.getLocalTime(date));
    }

    public void enableDisable() {
        // GONE also removes the row from the layout, not just hides it.
        llReminderDateTime.setVisibility(swReminderEnabled.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swReminderEnabled:
                enableDisable();
                // Only on turning on a reminder that was stored as disabled: clears reminded and
                // replaces the stale stored date and time with a fresh default.
                if (swReminderEnabled.isChecked() && reminder != null && !reminder.enabled) {
                    reminder.reminded = false;
                    Date date = DateUtils.getDateTime(30);
                    edReminderDate.setText(DateUtils.getLocalDate(date));
                    edReminderTime.setText(DateUtils.getLocalTime(date));
                }
                break;
            case R.id.edReminderDate:
                // The picker shows the current local-format text; the callback writes the picked
                // value back and clears reminded.
                DateUtils.pickDate(null, edReminderDate.getText().toString(), context, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previous, String pickedLocal) {
                        edReminderDate.setText(pickedLocal);
                        reminder.reminded = false;
                    }
                });
                break;
            case R.id.edReminderTime:
                DateUtils.pickTime(null, edReminderTime.getText().toString(), context, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previous, String pickedLocal) {
                        edReminderTime.setText(pickedLocal);
                        reminder.reminded = false;
                    }
                });
                break;
            case R.id.btnOK:
                // A failed check keeps the activity open and returns no result.
                if (!validateOldDate()) return;
                // Converts the local-format field texts back with localToDate and localToTime,
                // joined by a space, so the result is in the same form as reminder.remindOn.
                String remindOn = DateUtils.localToDate(edReminderDate.getText().toString()) + " " + DateUtils.localToTime(edReminderTime.getText().toString());
                // changed is sticky: once true it stays true. Otherwise it turns true when enabled
                // flips either way or the date-time differs. For example, a reminder stored as
                // enabled, switched off at the same time, gives changed true.
                reminder.changed = reminder.changed ||
                        reminder.enabled && !swReminderEnabled.isChecked() ||
                        !reminder.enabled && swReminderEnabled.isChecked() ||
                        !reminder.remindOn.equals(remindOn);
                reminder.enabled = swReminderEnabled.isChecked();
                reminder.remindOn = remindOn;
                // Written back under the same "reminder" key of the launching intent, so the
                // caller reads the edited reminder from the extra it sent.
                getIntent().putExtra("reminder", reminder.getString());
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.btnCancel:
                setResult(RES_CANCEL, getIntent());
                finish();
                break;
        }
    }

    /**
     * True when the switch is off, since no date is checked, or when the chosen moment is not
     * before now. False when it is in the past (a snackbar is shown) or when parsing throws.
     */
    private boolean validateOldDate() {
        try {
            if (!swReminderEnabled.isChecked()) return true;
            else {
                Date date = DateUtils.getDateTime(DateUtils.localToDate(edReminderDate.getText().toString()) + " " + DateUtils.localToTime(edReminderTime.getText().toString()));
                if (date.before(Calendar.getInstance().getTime())) {
                    try {
                        final Snackbar snackbar = Snackbar.make(findViewById(R.id.clForSnackBar), R.string.msg_reminder_time_error, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        View sbView = snackbar.getView();
                        // Moves the snackbar to the top. The cast needs a CoordinatorLayout
                        // parent; if it fails, the catch still returns false.
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                        params.gravity = Gravity.TOP;
                        sbView.setLayoutParams(params);
                        snackbar.show();
                        return false;
                    } catch (Exception snackException){
                        Log.e("snackbar", snackException.toString());
                        return false;
                    }

                } else return true;
            }
        } catch (Exception ex) {
            // Any parse failure falls through to the final false, so OK is blocked.
            Log.e("validateOldDate", ex.toString());
        }
        return false;
    }
}
