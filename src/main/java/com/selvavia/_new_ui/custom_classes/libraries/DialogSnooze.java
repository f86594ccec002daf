/*
 * Shows a snooze dialog in which the user picks either a relative delay (a count plus a unit held
 * in the unit button's tag) or an absolute date and time, and keeps the two in step. The
 * constructor inflates the layout, routes the controls to the shared onClick, and pre-fills the
 * fields from the stored reminder and the SNOOZE_DURATION setting. A static show overload then
 * builds and opens the AlertDialog. Duration edits run updateFromDurn and date or time picks run
 * updateFromTime. On confirm, completeAction either snoozes the stored reminder itself or passes
 * the chosen values to the AfterDialog callback.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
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
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

/**
 *  Custom Dialog Snooze
 */
public class DialogSnooze implements View.OnClickListener {
    private Context mContext;
    private AlertDialog mAlertDialog;
    private AfterDialog mAfterDialog;
    private View mRootView;
    /**
     * Cleared by updateFromDurn and updateFromTime while they write fields, so the duration
     * watcher ignores those edits. Without it, updateFromTime writing a rounded duration would
     * recompute the target from that duration and overwrite the exact time just picked.
     */
    private boolean bAllowChanges = true;

    private RadioButton rbSnoozeMins;
    private EditText edSnoozeDuration;
    private Button btnSnoozeFor;
    private ImageButton btnMinus;
    private ImageButton btnPlus;
    private RadioButton rbSnoozeAt;
    private EditText edSnoozeAtDate;
    private EditText edSnoozeAtTime;
    private EditText edNotes;
    private TextInputLayout tlSnoozeDuration;
    private TextInputLayout tlSnoozeAtDate;
    private TextInputLayout tlNotes;

    /**
     * Zero means no stored reminder; the three-argument show overloads pass 0 and an empty type,
     * which sends completeAction down the callback-only path.
     */
    private int reminder_id;
    private String reminder_type;
    private int reminder_pid;

    private DialogSnooze(Context context, int reminderID, String reminderType, AfterDialog afterDialog) {
        mContext = context;
        reminder_id = reminderID;
        reminder_type = reminderType;
        mAfterDialog = afterDialog;

        mRootView = LayoutInflater.from(context).inflate(R.layout.ja_dialog_reminder_snooze, null);

        rbSnoozeMins = mRootView.findViewById(R.id.rbSnoozeMins);
        edSnoozeDuration = mRootView.findViewById(R.id.edSnoozeDuration);
        btnSnoozeFor = mRootView.findViewById(R.id.btnSnoozeFor);
        btnMinus = mRootView.findViewById(R.id.btnMinus);
        btnPlus = mRootView.findViewById(R.id.btnPlus);
        rbSnoozeAt = mRootView.findViewById(R.id.rbSnoozeAt);
        edSnoozeAtDate = mRootView.findViewById(R.id.edSnoozeAtDate);
        edSnoozeAtTime = mRootView.findViewById(R.id.edSnoozeAtTime);
        edNotes = mRootView.findViewById(R.id.edNotes);
        tlSnoozeDuration = mRootView.findViewById(R.id.tlSnoozeDuration);
        tlSnoozeAtDate = mRootView.findViewById(R.id.tlSnoozeAtDate);
        tlNotes = mRootView.findViewById(R.id.tlNotes);

        rbSnoozeMins.setOnClickListener(this);
        edSnoozeDuration.setOnClickListener(this);
        btnSnoozeFor.setOnClickListener(this);
        btnMinus.setOnClickListener(this);
        btnPlus.setOnClickListener(this);
        rbSnoozeAt.setOnClickListener(this);
        edSnoozeAtDate.setOnClickListener(this);
        edSnoozeAtTime.setOnClickListener(this);

        Settings settings = new Settings(mContext, ActivityEx.Db);
        int defaultMins = settings.getSettingInt("SNOOZE_DURATION", 10);
        Reminder reminder = new Reminder(mContext, ActivityEx.Db);
        reminder.open(reminder_id);
        // A stored time already in the past is replaced by now before the default minutes are
        // added. With the current time 14:00 and a default of 10, a stored 13:30 gives 14:10,
        // while a stored 15:00 gives 15:10.
        Date remindOn = DateUtils.getDateTime(reminder.remindOn);
        if (remindOn.before(DateUtils.getDateTime()))
            remindOn = DateUtils.getDateTime();
        remindOn = DateUtils.addDateTime(remindOn, defaultMins, "M");
        reminder_pid = reminder.PID;

        edSnoozeAtDate.setText(DateUtils.getLocalDate(remindOn) + " " + DateUtils.getDayName(remindOn));
        edSnoozeAtTime.setText(DateUtils.getLocalTime(remindOn));

        edSnoozeDuration.setText(String.valueOf(defaultMins));
        // Selecting the pre-filled default lets the first keystroke replace it instead of
        // appending to it.
        edSnoozeDuration.selectAll();

        edSnoozeDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Only this callback acts; every user edit of the count recomputes the target date and
            // time unless bAllowChanges is false.
            @Override
            public void afterTextChanged(Editable s) {
                if (!bAllowChanges)
                    return;

                updateFromDurn();
            }
        });

        // Notes are shown only for a stored reminder of type "T". This visibility is checked again
        // in completeAction to decide whether the note is written back.
        tlNotes.setVisibility(reminder_id > 0 && "T".equals(reminder_type) ? View.VISIBLE : View.GONE);
        if (tlNotes.getVisibility() == View.VISIBLE) {
            ToDo task = new ToDo(mContext, ActivityEx.Db);
            if (task.openToDo(reminder_pid))
                edNotes.setText(task.record().getAsString("TASK_NOTE"));
        }
    }

    /**
     *  Static Method for the Constructor
     * @param context   where called from
     * @param title     to display as Window title
     * @param reminder_id   Reminder ID in the database (if Reminder type)
     * @param reminder_type Reminder Type (T = Task)
     * @param afterDialog   Callback after accepting, or cancelling
     */
    public static void show(Context context, String title, int reminder_id, String reminder_type, AfterDialog afterDialog) {
        new DialogSnooze(context, reminder_id, reminder_type, afterDialog).show(title);
    }

    /**
     *  Static Method to show Snooze without Reminder ID
     * @param context   where called from
     * @param title     window title
     * @param afterDialog when completed
     */
    public static void show(Context context, String title, AfterDialog afterDialog) {
        new DialogSnooze(context, 0, "", afterDialog).show(title);
    }

    /**
     *  Static Method to show Snooze Mins/At with custom title and labels
     * @param context   where called from
     * @param strTitleAndLabels {0=title, 1=mins label, 2=date label}
     * @param afterDialog when completed
     */
    public static void show(Context context, String[] strTitleAndLabels, AfterDialog afterDialog) {
        // The array needs at least three entries. Index 0 is the title; 1 and 2 become hints on
        // both the layout and the edit text.
        DialogSnooze snooze = new DialogSnooze(context, 0, "", afterDialog);
        snooze.tlSnoozeDuration.setHint(strTitleAndLabels[1]);
        snooze.edSnoozeDuration.setHint(strTitleAndLabels[1]);
        snooze.tlSnoozeAtDate.setHint(strTitleAndLabels[2]);
        snooze.edSnoozeAtDate.setHint(strTitleAndLabels[2]);
        snooze.show(strTitleAndLabels[0]);
    }

    public void show(String title) {
        if (title == null)
            title = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A null title was turned into an empty string above, so both null and "" fall back to the
        // localized default title.
        builder.setTitle(title.equals("") ? Lang.getString(mContext, R.string.label_snooze_reminder) : title);
        builder.setView(mRootView);
        builder.setIcon(R.drawable.btn_icon_snooze);

        // Passing no listener here lets onShow attach its own handler, which dismisses only when
        // completeAction returns true. A failed validation therefore keeps the dialog open.
        builder.setPositiveButton(R.string.action_confirm, null);
        // Cancel closes the dialog and reports false to the caller.
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditFx.hideFocus(mContext, edSnoozeDuration);

                dialog.dismiss();
                if (mAfterDialog != null)
                    mAfterDialog.run(false);
            }
        });
        // Covers back-key and outside-touch cancels, which also report false.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
                if (mAfterDialog != null)
                    mAfterDialog.run(false);
            }
        });
        // Runs on every close path, including a successful confirm, so the soft keyboard never
        // outlives the dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EditFx.hideFocus(mContext, edSnoozeDuration);
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The AlertDialog only has its positive button after it is shown, which is why the
                // handler is attached in the show listener and not on the builder.
                Button okBtn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditFx.hideFocus(mContext, edSnoozeDuration);

                        if (completeAction())
                            dialog.dismiss();
                    }
                });
            }
        });

        // These window flags let the dialog appear over the lock screen, turn the screen on and
        // run full screen.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();

        // Focus is requested at once and again after 100 ms. The Timer fires on its own thread, so
        // the second request is posted to the UI thread, and mContext must be an Activity for that
        // cast. Cancelling inside run stops the timer after its single use.
        final Timer focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                focusTimer.cancel();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edSnoozeDuration.requestFocus();
                        EditFx.showFocus(mContext, edSnoozeDuration);
                    }
                });
            }
        }, 100);
        edSnoozeDuration.requestFocus();
        EditFx.showFocus(mContext, edSnoozeDuration);
    }

    private boolean completeAction() {
        // Returning false keeps the dialog open. A past target and any exception both return
        // false.
        boolean result = true;

        try {
            // Need to know whether mins or due date
            String sDuration = edSnoozeDuration.getText().toString().trim();
            // An empty count defaults to 10 here, while updateFromDurn uses 1 for the same empty
            // input.
            if (sDuration.equals(""))
                sDuration = "10";
            // Builds the target from the date part of the date field and the time field, each
            // converted from the local display format. This string is used both for the past-time
            // check and as the value sent on.
            String toAt = DateUtils.localToDate(extractDate()) + " " + DateUtils.localToTime(edSnoozeAtTime.getText().toString());

            // Reject a target time in the past
            if (DateUtils.getDateTime(toAt).before(DateUtils.getDateTime())) {
                // Both fields are marked with an error; the date and time pickers clear these
                // marks after a new choice.
                edSnoozeAtDate.setError(Lang.getString(mContext, R.string.msg_invalid_selection));
                edSnoozeAtTime.setError(Lang.getString(mContext, R.string.msg_invalid_selection));
                return false;
            }

            // With a stored reminder, the snooze is applied here directly, and the callback gets
            // only the success flag.
            if (reminder_id > 0 && !reminder_type.equals("")) {
                Reminder.snoozeReminder(mContext, reminder_id, reminder_type,
                    true,
                    btnSnoozeFor.getTag().toString(),   // M, H or D
                    Integer.parseInt(sDuration),
                    toAt,
                    0,
                    true
                );

                if (tlNotes.getVisibility() == View.VISIBLE) {
                    ToDo task = new ToDo(mContext, ActivityEx.Db);
                    ContentValues cv = new ContentValues();
                    cv.put("TASK_NOTE", edNotes.getText().toString());
                    task.update(reminder_pid, cv);
                }

                if (mAfterDialog != null)
                    mAfterDialog.run(true);
            } else {
                // Without a stored reminder, nothing is saved here. The callback receives the mode
                // (true when the absolute option is checked), the unit tag, the count and the
                // target string.
                if (mAfterDialog != null)
                    mAfterDialog.run(true, rbSnoozeAt.isChecked(),
                            btnSnoozeFor.getTag().toString(),
                            Integer.parseInt(sDuration),
                            toAt
                    );
            }
        } catch (Exception e) {
            // A count that is not an integer, for example "abc", makes parseInt throw. The error
            // is logged, false is reported to the callback, and the dialog stays open.
            Log.e("completeAction", e.toString());
            result = false;
            if (mAfterDialog != null)
                mAfterDialog.run(false);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Every control wired in the constructor is dispatched here by view id.
        switch (v.getId()) {
            case R.id.btnMinus:
                // A maximum of 0 means no upper cap. The new text fires the watcher, which moves
                // the target date and time.
                changeValueFor(edSnoozeDuration, -1, 0);
                break;
            case R.id.btnPlus:
                changeValueFor(edSnoozeDuration, 1, 0);
                break;
            case R.id.btnSnoozeFor:
                // Switches to relative mode. The unit tag is changed by Reminder.changeTag, and
                // then the target is recomputed from the same count under the new unit.
                rbSnoozeMins.setChecked(true);
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.selectAll();
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);

                Reminder.changeTag(btnSnoozeFor);

                updateFromDurn();
                break;
            case R.id.rbSnoozeMins:
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.selectAll();
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);
                break;
            case R.id.edSnoozeDuration:
                rbSnoozeMins.setChecked(true);
                rbSnoozeAt.setChecked(false);
                edSnoozeDuration.setEnabled(true);
                edSnoozeDuration.requestFocus();
                EditFx.showFocus(mContext, edSnoozeDuration);
                break;
            // In absolute mode the count field is disabled; the date and time fields now define
            // the target.
            case R.id.rbSnoozeAt:
                EditFx.hideFocus(mContext, edSnoozeDuration);

                rbSnoozeMins.setChecked(false);
                edSnoozeDuration.setSelection(0);
                edSnoozeDuration.setEnabled(false);
                break;
            case R.id.edSnoozeAtDate:
                EditFx.hideFocus(mContext, edSnoozeDuration);

                // The picker starts from the date part of the field. A pick shows the date with
                // its day name, clears the errors from completeAction, switches to absolute mode
                // and derives a duration from the new target.
                DateUtils.pickDate(null, extractDate(), mContext, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previousValue, String localValue) {
                        Date pickedDate = DateUtils.getDate(DateUtils.localToDate(localValue));
                        rbSnoozeAt.setChecked(true);
                        rbSnoozeMins.setChecked(false);
                        edSnoozeAtDate.setText(localValue + " " + DateUtils.getDayName(pickedDate));
                        edSnoozeAtDate.setError(null);
                        edSnoozeAtTime.setError(null);

                        edSnoozeDuration.setSelection(0);
                        edSnoozeDuration.setEnabled(false);

                        updateFromTime();
                    }
                });
                break;
            case R.id.edSnoozeAtTime:
                EditFx.hideFocus(mContext, edSnoozeDuration);

                // The time picker follows the same steps as the date picker but replaces only the
                // time field.
                DateUtils.pickTime(null, edSnoozeAtTime.getText().toString(), mContext, new DateUtils.AfterPick() {
                    @Override
                    public void picked(String previousValue, String localValue) {
                        rbSnoozeAt.setChecked(true);
                        rbSnoozeMins.setChecked(false);
                        edSnoozeAtTime.setText(localValue);
                        edSnoozeAtDate.setError(null);
                        edSnoozeAtTime.setError(null);

                        edSnoozeDuration.setSelection(0);
                        edSnoozeDuration.setEnabled(false);

                        updateFromTime();
                    }
                });
                break;
        }
    }

    // Alter value of the given Edit Text - Delta 1 = Increase, -1 = Decrease, Max = Max permissible
    private void changeValueFor(EditText eT, int iDelta, int iMax) {
        // An empty field is treated as 0, and any result below 1 is raised to 1. For example, ""
        // with -1 gives -1 and is clamped to 1, while "5" with +1 gives 6. A non-numeric value is
        // logged and left unchanged.
        try {
            if (eT.getText().toString().equals(""))
                eT.setText("0");
            int iVal = Integer.parseInt(eT.getText().toString()) + iDelta;
            if (iVal <= 0)
                iVal = 1;
            if (iMax > 0 && iVal > iMax)
                iVal = iMax;
            eT.setText(String.valueOf(iVal));
        } catch (Exception e) {
            Log.e("changeValueFor", e.toString());
        }
    }

    // Date part of the date field, without the trailing day name
    private String extractDate() {
        // Keeps everything before the last space, which drops the trailing day name written with
        // the date. With no space, lastIndexOf gives -1 and the result is empty. Any exception
        // also yields an empty string.
        String result = "";

        try {
            String localDate = edSnoozeAtDate.getText().toString();
            result = localDate.substring(0,localDate.lastIndexOf(" ")+1).trim();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Recomputes the target from the current count and the unit tag. An empty count counts as 1. A
     * parse failure leaves the date and time fields as they were, and the flag is restored in
     * either case.
     */
    private void updateFromDurn() {
        bAllowChanges = false;
        try {
            String sDuration = edSnoozeDuration.getText().toString().trim();
            if (sDuration.equals(""))
                sDuration = "1";
            int iDuration = Integer.parseInt(sDuration);
            Date futureDate = DateUtils.getDateTime(iDuration, btnSnoozeFor.getTag().toString());

            edSnoozeAtDate.setText(DateUtils.getLocalDate(futureDate) + " " + DateUtils.getDayName(futureDate));
            edSnoozeAtTime.setText(DateUtils.getLocalTime(futureDate));
        } catch (Exception e) {
        }
        bAllowChanges = true;
    }

    /**
     * Converts the chosen target back into a count in the largest unit that fits, using integer
     * division. For example, 1500 minutes is more than 1440, so it becomes 1 day; 150 minutes
     * becomes 2 hours; exactly 60 minutes stays 60 minutes.
     */
    private void updateFromTime() {
        bAllowChanges = false;
        try {
            String sDate = DateUtils.localToDate(extractDate());
            String sTime = DateUtils.localToTime(edSnoozeAtTime.getText().toString());
            Date snoozeDate = DateUtils.getDateTime(sDate + " " + sTime);
            int iMins = (int) DateUtils.diffInMinutes(snoozeDate, DateUtils.getDateTime());
            String sTag = "M";
            if (iMins > (60 * 24)) {  // > 1 day
                iMins = (iMins / 60 / 24);
                sTag = "D";
            } else if (iMins > 60) {
                iMins = (iMins / 60);
                sTag = "H";
            }

            edSnoozeDuration.setText(String.valueOf(iMins));
            // The button's text and tag are set together. The tag is what completeAction and
            // updateFromDurn read, so it must match the label the user sees.
            switch (sTag) {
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
        } catch (Exception e) {
        }
        bAllowChanges = true;
    }

    /**
     * Callback for after Dialog completion
     */
    public interface AfterDialog {
        /**
         * The one-argument form reports cancel, failure, or success after a stored reminder was
         * snoozed. The five-argument form is used only when there is no stored reminder, and
         * carries the mode, the unit tag, the count and the target string.
         */
        void run(boolean isOkay);
        void run(boolean isOkay, boolean isDate, String snoozeBy, int duration, String dateValue);
    }

}
