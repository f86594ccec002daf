/*
 * Shows a snooze dialog that offers two ways to pick a snooze: a count in a unit (minutes, hours
 * or days, held in the snooze button's tag) or an absolute date and time. The constructor inflates
 * the layout, reads a default duration and the reminder's time, and fills in both options. The two
 * options stay in step: editing the count recomputes the date and time through updateFromDurn, and
 * picking a date or time recomputes the count and unit through updateFromTime. Confirm runs
 * completeAction, which either snoozes the stored reminder or passes the chosen values to the
 * AfterDialog callback. Callers go through the static show methods, which build an instance and
 * display it.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.johnnysapp.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

/**
 * The instance is the click listener for all eight interactive views, and onClick tells them apart
 * by view id.
 */
public class DialogMoveToQ implements View.OnClickListener {
    private Context mContext;
    private View mRootView;
    private AlertDialog mAlertDialog;
    /**
     * May be null; every call site checks before use, so a caller can ignore the outcome.
     */
    private AfterDialog mAfterDialog;
    /**
     * A value of zero or less, or an empty reminder_type, puts the dialog in value-returning mode
     * instead of snoozing a stored reminder.
     */
    private int reminder_id;
    private String reminder_type;
    private RadioButton rbSnoozeMins, rbSnoozeAt;
    private EditText edSnoozeDuration, edSnoozeAtDate, edSnoozeAtTime;
    private Button btnSnoozeFor;
    /**
     * Cleared while updateFromDurn or updateFromTime write fields, so the duration watcher ignores
     * those writes and the two updaters cannot trigger each other.
     */
    private boolean bAllowChanges;
    private ImageButton btnMinus, btnPlus;

    private DialogMoveToQ(Context _context, int _reminder_id, String _reminder_type, AfterDialog _afterDialog) {
        bAllowChanges = true;
        mContext = _context;
        reminder_id = _reminder_id;
        reminder_type = _reminder_type;
        mAfterDialog = _afterDialog;
        LayoutInflater lInflater = LayoutInflater.from(mContext);
        mRootView = lInflater.inflate(R.layout.ja_dialog_movetoq, null);
        rbSnoozeMins = mRootView.findViewById(R.id.rbSnoozeMins);
        edSnoozeDuration = mRootView.findViewById(R.id.edSnoozeDuration);
        btnSnoozeFor = mRootView.findViewById(R.id.btnSnoozeFor);
        btnMinus = mRootView.findViewById(R.id.btnMinus);
        btnPlus = mRootView.findViewById(R.id.btnPlus);
        rbSnoozeAt = mRootView.findViewById(R.id.rbSnoozeAt);
        edSnoozeAtDate = mRootView.findViewById(R.id.edSnoozeAtDate);
        edSnoozeAtTime = mRootView.findViewById(R.id.edSnoozeAtTime);
        rbSnoozeMins.setOnClickListener(this);
        edSnoozeDuration.setOnClickListener(this);
        btnSnoozeFor.setOnClickListener(this);
        btnMinus.setOnClickListener(this);
        btnPlus.setOnClickListener(this);
        rbSnoozeAt.setOnClickListener(this);
        edSnoozeAtDate.setOnClickListener(this);
        edSnoozeAtTime.setOnClickListener(this);
        Settings mSettings = new Settings(_context, ActivityEx.Db);
        int nSnoozeDuration = mSettings.getSettingInt("SNOOZE_DURATION", 10);
        Reminder mReminder = new Reminder(_context, ActivityEx.Db);
        mReminder.open(reminder_id);
        String remindOnStr = mReminder.remindOn;
        Date remindOnDate = DateUtils.getDateTime(remindOnStr);
        Date curDate = DateUtils.getDateTime();
        // A reminder time already in the past is snoozed from now
        if (remindOnDate.before(curDate))
            remindOnStr = DateUtils.getDateTimeStr();
        // Example: the reminder was due at 09:00, it is now 14:20 and the setting is 10, so the
        // base becomes now and the prefilled time is 14:30.
        remindOnDate = DateUtils.addDateTime(remindOnStr, nSnoozeDuration, "M");
        edSnoozeAtDate.setText(DateUtils.getLocalDate(remindOnDate) + " " + DateUtils.getDayName(remindOnDate));
        edSnoozeAtTime.setText(DateUtils.getLocalTime(remindOnDate));
        // The watcher is attached only after this write, so filling in the default does not run
        // updateFromDurn, and the date and time keep their base from the reminder's own time
        // rather than from now.
        edSnoozeDuration.setText(String.valueOf(nSnoozeDuration));
        // Selecting the whole default lets the first keystroke replace it.
        edSnoozeDuration.selectAll();
        edSnoozeDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!bAllowChanges) return;
                // Each user edit to the count moves the target date and time, measured from now.
                updateFromDurn();
            }
        });
    }

    /**
     * Snoozes the given reminder on confirm and then calls the short form of AfterDialog.run.
     */
    public static void show(Context _context,
                            String _title,
                            int _reminder_id,
                            String _reminder_type,
                            AfterDialog _afterDialog) {
        DialogMoveToQ mDialogMoveToQ = new DialogMoveToQ(_context, _reminder_id, _reminder_type, _afterDialog);
        mDialogMoveToQ.show(_title);
    }

    public static void show(Context _context,
                            String _title,
                            AfterDialog _afterDialog) {
        // Id 0 and an empty type make completeAction return the choices through the long form of
        // AfterDialog.run instead of snoozing anything.
        DialogMoveToQ mDialogMoveToQ = new DialogMoveToQ(_context, 0, "", _afterDialog);
        mDialogMoveToQ.show(_title);
    }

    public void show(String title) {
        // A null title is treated as empty, and an empty title falls back to the default snooze
        // label.
        if (title == null) title = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title.equals("") ? Lang.getString(mContext, R.string.label_snooze_reminder) : title);
        builder.setView(mRootView);
        builder.setIcon(R.drawable.btn_icon_snooze);
        builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
                // completeAction reports through the callback itself, so confirm does not call the
                // callback a second time here.
                completeAction();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
                dialog.dismiss();
                if (mAfterDialog != null) mAfterDialog.run(false);
            }
        });
        // A back press or an outside touch counts as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
                if (mAfterDialog != null) mAfterDialog.run(false);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
            }
        });
        mAlertDialog = builder.create();
        // These flags let the dialog appear over the lock screen and turn the screen on, so a
        // reminder can be snoozed straight from a locked device.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();
        // Request focus again once the dialog is laid out, so the keyboard shows
        final Timer focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling after the single run stops the timer's background thread. The UI work
                // is posted to the main thread, so mContext must be an Activity or this cast
                // fails.
                focusTimer.cancel();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        edSnoozeDuration.requestFocus();
                        EditFx.showFocus(mContext, edSnoozeDuration);
                    }
                });
            }
        }, 100);
        // Focus is also requested right away, in addition to the delayed request.
        edSnoozeDuration.requestFocus();
        EditFx.showFocus(mContext, edSnoozeDuration);
    }

    /**
     * Reads whichever option is checked and either snoozes the reminder or returns the values. Any
     * exception is logged and reported as run(false).
     */
    private void completeAction() {
        try {
            boolean bSnoozeAt = rbSnoozeAt.isChecked();
            String snoozeBy = btnSnoozeFor.getTag().toString();
            String durn = edSnoozeDuration.getText().toString().trim();
            // A blank count becomes 10. Non-numeric text throws inside the try and ends as
            // run(false).
            if (durn.equals("")) durn = "10";
            int nDuration = Integer.parseInt(durn);
            // The date and time are built from the fields even in count mode, converted from
            // display format with DateUtils.localToDate and localToTime.
            String snoozeDateTime = DateUtils.localToDate(extractDate()) + " " + DateUtils.localToTime(edSnoozeAtTime.getText().toString());
            // Without a reminder to snooze, the caller handles the chosen values
            if ((reminder_id <= 0) || (reminder_type.equals(""))) {
                if (mAfterDialog != null) mAfterDialog.run(true, bSnoozeAt, snoozeBy, nDuration, snoozeDateTime);
                return;
            }
            Reminder.snoozeReminder(mContext, reminder_id, reminder_type, bSnoozeAt, snoozeBy, nDuration, snoozeDateTime, 0, true);
            if (mAfterDialog != null) mAfterDialog.run(true);
        } catch (Exception ex) {
            Log.e("completeAction", ex.toString());
            if (mAfterDialog != null) mAfterDialog.run(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rbSnoozeMins:
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.selectAll();
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);
                break;

            // Tapping the count field switches the dialog back to count mode.
            case R.id.edSnoozeDuration:
                rbSnoozeMins.setChecked(true);
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);
                break;

            case R.id.btnSnoozeFor:
                rbSnoozeMins.setChecked(true);
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.selectAll();
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);
                // updateFromDurn reads the button's tag, so it must run after Reminder.changeTag
                // so the target reflects the new unit.
                Reminder.changeTag(btnSnoozeFor);
                updateFromDurn();
                break;

            // The cursor is reset before the field is disabled, so no partial selection is left in
            // the inactive count.
            case R.id.rbSnoozeAt:
                EditFx.hideFocus(mContext, edSnoozeDuration);
                rbSnoozeMins.setChecked(false);
                edSnoozeDuration.setSelection(0);
                edSnoozeDuration.setEnabled(false);
                break;

            case R.id.edSnoozeAtDate:
                EditFx.hideFocus(mContext, edSnoozeDuration);
                // The picker opens on the date part of the field, with the day name removed by
                // extractDate.
                DateUtils.pickDate(null, extractDate(), mContext, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previousDate, String localDate) {
                        Date snoozeDate = DateUtils.getDate(DateUtils.localToDate(localDate));
                        rbSnoozeAt.setChecked(true);
                        rbSnoozeMins.setChecked(false);
                        edSnoozeAtDate.setText(localDate + " " + DateUtils.getDayName(snoozeDate));
                        edSnoozeDuration.setSelection(0);
                        edSnoozeDuration.setEnabled(false);
                        // Picking a date selects absolute mode, and updateFromTime then rewrites
                        // the count and unit to match.
                        updateFromTime();
                    }
                });
                break;

            case R.id.edSnoozeAtTime:
                EditFx.hideFocus(mContext, edSnoozeDuration);
                DateUtils.pickTime(null, edSnoozeAtTime.getText().toString(), mContext, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previousTime, String localTime) {
                        rbSnoozeAt.setChecked(true);
                        rbSnoozeMins.setChecked(false);
                        edSnoozeAtTime.setText(localTime);
                        edSnoozeDuration.setSelection(0);
                        edSnoozeDuration.setEnabled(false);
                        updateFromTime();
                    }
                });
                break;

            case R.id.btnMinus:
                // A maximum of 0 means changeValueFor applies no upper bound.
                changeValueFor(edSnoozeDuration, -1, 0);
                break;

            case R.id.btnPlus:
                changeValueFor(edSnoozeDuration, 1, 0);
                break;
        }
    }

    /**
     * Adds nChange and clamps the result to at least 1 and, when nMax is above 0, at most nMax.
     * Example: "1" with -1 gives 0, which becomes 1. An empty field counts as 0, so plus gives 1.
     * The write fires the duration watcher, so the date and time follow. Text that is not a number
     * is only logged.
     */
    private void changeValueFor(EditText _edText, int nChange, int nMax) {
        try {
            int nValue;
            if (_edText.getText().toString().equals("")) _edText.setText("0");
            nValue = Integer.parseInt(_edText.getText().toString()) + nChange;
            if (nValue <= 0) nValue = 1;
            if ((nMax > 0) && (nValue > nMax)) nValue = nMax;
            _edText.setText(String.valueOf(nValue));

        } catch (Exception ex) {
            Log.e("changeValueFor", ex.toString());
        }
    }

    // The date field holds the local date followed by the day name
    private String extractDate() {
        // Drops the last space-separated word, the day name. With no space, nPos is -1 and the
        // result is empty. The extra character kept by nPos + 1 is the space, which trim then
        // removes.
        try {
            String sDate = edSnoozeAtDate.getText().toString();
            int nPos = sDate.lastIndexOf(" ");
            return sDate.substring(0, nPos + 1).trim();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Recomputes the absolute date and time as now plus the count in the tag's unit. A blank count
     * is treated as 1. On any exception the fields keep their old text, and the flag is restored
     * either way.
     */
    private void updateFromDurn() {
        bAllowChanges = false;
        try {
            String durn = edSnoozeDuration.getText().toString().trim();
            if (durn.equals("")) durn = "1";
            int nDuration = Integer.parseInt(durn);
            String snoozeBy = btnSnoozeFor.getTag().toString();
            Date snoozeDate = DateUtils.getDateTime(nDuration, snoozeBy);
            edSnoozeAtDate.setText(DateUtils.getLocalDate(snoozeDate) + " " + DateUtils.getDayName(snoozeDate));
            edSnoozeAtTime.setText(DateUtils.getLocalTime(snoozeDate));
        } catch (Exception ex) {
        }
        bAllowChanges = true;
    }

    /**
     * Converts the chosen date and time into a count and unit relative to now. With the flag
     * cleared, the rounded count does not trigger updateFromDurn, which would otherwise overwrite
     * the picked time; for example, a pick 150 minutes ahead shows 2 hours and not a time 120
     * minutes ahead.
     */
    private void updateFromTime() {
        bAllowChanges = false;
        try {
            String snoozeAtDate = DateUtils.localToDate(extractDate());
            String snoozeAtTime = DateUtils.localToTime(edSnoozeAtTime.getText().toString());
            Date snoozeDate = DateUtils.getDateTime(snoozeAtDate + " " + snoozeAtTime);
            int nDuration = (int) DateUtils.diffInMinutes(snoozeDate, DateUtils.getDateTime());
            String durnType = "M";
            // Integer division truncates. 3000 minutes becomes 2 days (3000 / 60 = 50, then 50 /
            // 24 = 2). 150 minutes becomes 2 hours. Exactly 60 stays 60 minutes, because the tests
            // are strict.
            if (nDuration > 24 * 60) {
                durnType = "D";
                nDuration = nDuration / 60 / 24;
            } else if (nDuration > 60) {
                durnType = "H";
                nDuration = nDuration / 60;
            }
            edSnoozeDuration.setText(String.valueOf(nDuration));
            // The label and the tag are set together, and the tag is the value that completeAction
            // and updateFromDurn read.
            switch (durnType) {
                case "H":
                    btnSnoozeFor.setText(R.string.label_hours);
                    btnSnoozeFor.setTag("H");
                    break;

                case "D":
                    btnSnoozeFor.setText(R.string.label_days);
                    btnSnoozeFor.setTag("D");
                    break;

                default:
                    btnSnoozeFor.setText(R.string.label_mins);
                    btnSnoozeFor.setTag("M");
                    break;
            }
        } catch (Exception ex) {

        }
        bAllowChanges = true;
    }

    /**
     * The one-argument form reports success or failure for a stored reminder or a cancel. The
     * longer form is called only on a successful confirm in value-returning mode, and it carries
     * the unit tag, the count and the combined date-time string.
     */
    public interface AfterDialog {
        void run(boolean bIsCompleted);

        void run(boolean bIsCompleted, boolean bSnoozeAt, String snoozeBy, int duration, String snoozeAt);
    }

}
