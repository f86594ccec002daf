package main.java.com.selvavia._new_ui.initial_wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;

public class Calls_OnItemClick {

    /**
     * mContext hosts the dialogs and starts the contact picker. mParent must hold only
     * LinearLayout rows, since checkErrors and saveTasks both cast each child.
     */
    public final Activity mContext;
    public final LinearLayout mParent;

    /**
     * Each new pick prompt overwrites mRunAfterPick, so only the row prompted last receives a
     * picked contact. mRunAfterRemove runs when a deletion leaves no rows.
     */
    public Runnable mRunAfterPick = null;
    public Runnable mRunAfterRemove = null;

    /**
     * saveTasks replaces this with a new ContactData for every row it saves. The pick runnable
     * reads the picked name and URI from it.
     */
    public ContactData contactData;

    Calls_OnItemClick(Activity context, LinearLayout parent) {
        mContext = context;
        mParent = parent;
    }

    /**
     * With discard true, rows with empty names pass validation and are skipped when saving. With
     * no rows, runAfter never runs: with discard false the check fails, and with discard true
     * checkErrors returns 0.
     */
    public void saveAndContinue(boolean discard, Runnable runAfter) {
        try {
            if (discard || mParent.getChildCount() != 0) {
                // A zero count means some row failed, or there are no rows, so nothing is saved.
                if (checkErrors(discard) == 0) return;

                // Save and continue
                saveTasks();

                // Runs only when saveTasks returns normally. A save failure comes back as a
                // RuntimeException, is logged below, and skips runAfter.
                if (runAfter != null) runAfter.run();
            }
        } catch (Exception e) {
            Log.e("saveAndContinue", e.toString());
        }
    }

    private void saveTasks() {
        try {
            for (int index = 0; index < mParent.getChildCount(); index++) {

                LinearLayout parent = (LinearLayout) mParent.getChildAt(index);

                EditText edName = parent.findViewById(R.id.edName);
                EditText edRepeatTask = parent.findViewById(R.id.edRepeatTask);
                EditText edReminderDate = parent.findViewById(R.id.edReminderDate);
                EditText edReminderTime = parent.findViewById(R.id.edReminderTime);
                EditText edTaskInterval = parent.findViewById(R.id.edTaskInterval);
                EditText edNotes = parent.findViewById(R.id.edNotes);

                // Only reachable with discard true, because otherwise checkError rejects an empty
                // name.
                if (edName.getText().toString().equals("")) continue;

                String date = DateUtils.localToDate(edReminderDate.getText().toString());
                String time = DateUtils.localToTime(edReminderTime.getText().toString());
                String datetime = date + " " + time;

                contactData = new ContactData(mContext);

                // The name field's tag holds the contact URI set by a pick. "" or "empty" means no
                // contact was chosen. The tag must not be null, or toString throws and ends the
                // save.
                if (!edName.getTag().toString().equals("") && !edName.getTag().toString().equals("empty")) {
                    contactData.getContactData(Uri.parse(edName.getTag().toString()));
                }

                ToDo todo = new ToDo(mContext, ActivityEx.Db);
                ContentValues values = new ContentValues();
                values.put("LAST_TIME", DateUtils.getDateTimeStr());
                values.put("TASK_NAME", edName.getText().toString());
                values.put("TASK_TYPE", "CALL");
                values.put("TASK_TIME", date + " " + time);
                values.put("TASK_NOTE", edNotes.getText().toString());
                values.put("CONTACT_URI", contactData.getUri());
                values.put("ASSET_ID", "0");

                // Each task is saved with an empty attachment list.
                todo.attachments.alAttachments = new ArrayList<>();

                // Set reminders
                todo.reminder.changed = true;
                todo.reminder.enabled = true;
                todo.reminder.remindOn = datetime;
                todo.reminder.repeatFrq = edRepeatTask.getTag().toString();
                // checkError put "0" into an empty interval for non-"C" repeats and required a
                // value for "C". Non-numeric text still throws here and stops the loop, so later
                // rows are not saved.
                todo.reminder.frqDays = Integer.parseInt(edTaskInterval.getText().toString());
                todo.reminder.reminded = false;
                todo.reminder.snooze_total = 0;

                todo.saveOrUpdate(0, values);

            }
        } catch (Exception e) {
            Log.e("saveTasks", e.toString());
            throw new RuntimeException(e);
        }
    }

    // Returns the number of rows checked, or 0 once any row has an error
    private int checkErrors(boolean discard) {
        // Example with three rows where the second fails: valid goes 1, then 0, and stays 0. An
        // exception ends the loop and returns the count reached so far.
        int index = 0;
        int valid = 0;
        boolean hasError = false;
        try {
            for (index = 0; index < mParent.getChildCount(); index++) {
                // checkError runs before the || test, so every row is still checked and marked
                // after an earlier failure, each failing row opening its own dialog.
                if (checkError((LinearLayout) mParent.getChildAt(index), discard) || hasError) {
                    hasError = true;
                }
                if (hasError) valid = 0;
                else valid += 1;
            }
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * True means the row has an error. Checks run in order (name, interval, reminder time) and
     * stop at the first failure. An exception, such as a date that does not parse, counts
     * as an error.
     */
    private boolean checkError(LinearLayout mainParent, boolean discard) {
        try {
            EditText edName = mainParent.findViewById(R.id.edName);
            EditText edRepeatTask = mainParent.findViewById(R.id.edRepeatTask);
            EditText edReminderDate = mainParent.findViewById(R.id.edReminderDate);
            EditText edReminderTime = mainParent.findViewById(R.id.edReminderTime);
            EditText edTaskInterval = mainParent.findViewById(R.id.edTaskInterval);

            // Fills an empty interval with "0", except for the "C" repeat option, so saveTasks can parse it.
            if (!edRepeatTask.getTag().toString().equals("C") && edTaskInterval.getText().toString().equals("")) edTaskInterval.setText("0");

            if (edName.getText().toString().equals("")) {
                // In discard mode an empty name is not an error, and the row's interval and
                // reminder checks are skipped.
                if (discard) return false;
                String msg = Lang.getString(mContext, R.string.msg_name_shouldnt_empty);
                edName.setError(msg);
                showAMessage(msg);
                return true;
            } else edName.setError(null);

            if (edRepeatTask.getTag().toString().equals("C") && (edTaskInterval.getText().toString() == null || edTaskInterval.getText().toString().equals("")))
            {
                String msg = Lang.getString(mContext, R.string.msg_interval_shouldnt_empty);
                edTaskInterval.setError(msg);
                showAMessage(msg);
                return true;
            } else edTaskInterval.setError(null);

            // Converts the displayed date and time back to the internal form before parsing. A
            // reminder earlier than now fails, and a parse failure falls into the catch with the
            // same message.
            Date date = DateUtils.getDateTime(DateUtils.localToDate(edReminderDate.getText().toString()) + " " + DateUtils.localToTime(edReminderTime.getText().toString()));
            if ((date).before(Calendar.getInstance().getTime())) {
                edReminderDate.setError(Lang.getString(mContext, R.string.msg_reminder_time_error));
                showAMessage(Lang.getString(mContext, R.string.msg_reminder_time_error));
                return true;
            } else edReminderDate.setError(null);

        } catch (Exception e) {
            showAMessage(Lang.getString(mContext, R.string.msg_reminder_time_error));
            return true;
        }
        return false;
    }

    /**
     * Each call opens its own dialog, so several failing rows stack several dialogs.
     */
    private void showAMessage(String msg) {
        new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(msg).setNegativeButton(R.string.action_ok, null).show();
    }

    /**
     * One listener per row. mView is that row, and mClick gives access to the shared list and
     * callbacks.
     */
    public static class Calls_OnItemClick_Listener implements View.OnClickListener {

        private final LinearLayout mView;
        private final Calls_OnItemClick mClick;

        Calls_OnItemClick_Listener(LinearLayout view, Calls_OnItemClick click) {
            mView = view;
            mClick = click;
        }

        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.btnDelete:
                        confirmRemove();
                        break;
                    case R.id.btnContact:
                        pickContactPrompt();
                        break;
                    case R.id.edReminderDate:
                        final EditText edReminderDate = mView.findViewById(R.id.edReminderDate);
                        // The picker writes the localized value into the field; saveTasks and
                        // checkError convert it back with localToDate and localToTime.
                        DateUtils.pickDate(null, edReminderDate.getText().toString(), mClick.mContext, new DateUtils.AfterPick() {
                            @Override
                            public void picked(String internalValue, String localValue) {
                                edReminderDate.setText(localValue);
                                edReminderDate.setError(null);
                            }
                        });
                        break;
                    case R.id.edReminderTime:
                        final EditText edReminderTime = mView.findViewById(R.id.edReminderTime);
                        DateUtils.pickTime(null, edReminderTime.getText().toString(), mClick.mContext, new DateUtils.AfterPick() {
                            @Override
                            public void picked(String internalValue, String localValue) {
                                edReminderTime.setText(localValue);
                                edReminderTime.setError(null);
                            }
                        });
                        break;
                    case R.id.edRepeatTask:
                        final EditText edRepeatTask = mView.findViewById(R.id.edRepeatTask);
                        final TextInputLayout tilTaskInterval = mView.findViewById(R.id.tilTaskInterval);
                        AlertDialog.Builder ad_repeat_task = new AlertDialog.Builder(mClick.mContext);
                        ad_repeat_task.setTitle(R.string.msg_select_task_repeat);
                        // The tag holds the repeat code and the text its display string. The
                        // interval field is shown only for "C", matching checkError's interval
                        // rule.
                        ad_repeat_task.setSingleChoiceItems(Reminder.getRepeatStrList(),
                                Reminder.getRepeatStrIndex(edRepeatTask.getTag().toString()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        String repeatSelected = Reminder.getRepeat(which);
                                        edRepeatTask.setTag(repeatSelected);
                                        edRepeatTask.setText(Reminder.getRepeatStr(repeatSelected));
                                        tilTaskInterval.setVisibility(repeatSelected.equals("C") ? View.VISIBLE : View.GONE);
                                        dialogInterface.cancel();
                                    }
                                }
                        );
                        ad_repeat_task.show();
                        break;
                }
            } catch (Exception e) {
                Log.e("mOnClickListener", e.toString());
            }
        }

        private void confirmRemove() {
            new AlertDialog.Builder(mClick.mContext).setTitle(R.string.action_confirm).setMessage(Lang.getString(mClick.mContext, R.string.msg_delete_confirm)).setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes only this row. Emptying the list triggers mRunAfterRemove, if one is
                    // set.
                    mClick.mParent.removeView(mView);
                    if (mClick.mParent.getChildCount() == 0 && mClick.mRunAfterRemove != null) mClick.mRunAfterRemove.run();
                }
            }).setNegativeButton(R.string.action_no_no, null).show();
        }

        private void pickContactPrompt() {
            // Asks for contacts permission and continues to the picker only once it is granted; a
            // denial does nothing.
            PermissionManager.getInstance(mClick.mContext).set(new PermissionManager.AfterPermissions() {
                @Override
                public void afterResult(int request_code) {
                    if (PermissionManager.hasSelfPermission(mClick.mContext, PermissionManager.PERMISSION_CONTACTS)) {
                        pickContactPromptEx();
                    }
                }
            }).request(PermissionManager.PERMISSION_CONTACTS);
        }

        private void pickContactPromptEx() {
            mClick.mRunAfterPick = new Runnable() {
                @Override
                public void run() {
                    EditText edName = mView.findViewById(R.id.edName);
                    edName.setTag(mClick.contactData.getUri());
                    edName.setText(mClick.contactData.DISPLAY_NAME);
                    edName.setError(null);
                }
            };

            // Starts a phone-contact picker on the activity with request code 100.
            // Activity_Start_Initial_Wizard forwards that code to its current fragment.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            mClick.mContext.startActivityForResult(intent, 100);
        }
    }

}
