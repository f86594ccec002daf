/*
 * Shows one of four kinds of reminder list, chosen by the "MODE" argument, and hands the drawing
 * to a ReminderViewBase subclass built in initView. onCreateView inflates the layout, builds that
 * helper, then loads the data. The refresh overloads and onActivityResult reload it through
 * refreshData. Button clicks start bulk actions over the helper's mReminderAdapter.alReminders
 * list: snoozing the rows due before a chosen time, moving those rows into the queue, or removing
 * every row from the queue after a confirmation. Each action catches and logs its own exceptions
 * instead of passing them to the caller.
 */
package main.java.com.selvavia._new_ui.module_reminders;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewBase;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewPlan;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewPlst;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewReminder;
import main.java.com.selvavia._new_ui.module_reminders.reminders.ReminderViewTimer;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Fragment_Reminders extends FragmentEx {

    public FastScrollRecyclerView rvReminders;
    public TextView tvNoRecords;
    /**
     * Set from the "MODE" argument in initView; a value outside the four cases leaves
     * mReminderViews null, and the later calls on it throw exceptions that are caught and logged.
     */
    private int mMode = 0; // 0=reminders/1=plans/2=plst/3=timers
    /**
     * The helper picked in initView; every bulk action below reads and changes the rows of its
     * mReminderAdapter.alReminders list.
     */
    ReminderViewBase mReminderViews;

    public static Fragment_Reminders newInstance(int mode) {
        return newInstance(mode, null);
    }

    /**
     * Uses the caller's bundle if one is given, or a new one, and then writes MODE, FRAGMENT_ID
     * and FRAGMENT_TITLE into it, so any keys already there with those names are replaced.
     */
    public static Fragment_Reminders newInstance(int mode, Bundle bundle) {
        Fragment_Reminders fragment = new Fragment_Reminders();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("MODE", mode);
        bundle.putInt("FRAGMENT_ID", 180);
        bundle.putInt("FRAGMENT_TITLE", R.string.reminders);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initView must set the views and mReminderViews before refreshData
        // uses them.
        mRootView = inflater.inflate(R.layout.__fragment_reminders, container, false);
        initView();
        refreshData();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle refreshParams) {
        super.refresh(refreshParams);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity reloads the list, whatever its request or result code.
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            // A missing argument defaults to 0, the reminder mode.
            mMode = getArgumentInt("MODE", 0);
            rvReminders = mRootView.findViewById(R.id.rvReminders);
            tvNoRecords = mRootView.findViewById(R.id.tvNoRecords);
            switch (mMode){
                case ReminderViewBase._MODE_REMINDER:
                    mReminderViews = new ReminderViewReminder(this);
                    break;
                case ReminderViewBase._MODE_PLAN:
                    mReminderViews = new ReminderViewPlan(this);
                    break;
                case ReminderViewBase._MODE_PLST:
                    mReminderViews = new ReminderViewPlst(this);
                    break;
                case ReminderViewBase._MODE_TIMR:
                    mReminderViews = new ReminderViewTimer(this);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshData() {
        try {
            refreshViewResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshViewResume() {
        try {
            // The reminder mode calls resume on its concrete type instead of show; the cast holds
            // because initView builds a ReminderViewReminder for this mode.
            if(mMode==ReminderViewBase._MODE_REMINDER){
                ((ReminderViewReminder)mReminderViews).resume();
            } else {
                mReminderViews.show();
            }
        } catch (Exception e) {
            Log.e("refreshViewResume", e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Runs in its own try, so a failure to clear focus still lets the button action below
            // run.
            EditFx.hideFocus(context, v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            switch (v.getId()) {
                // Both snooze buttons open the same dialog and use the same cutoff logic.
                case R.id.btnSnoozeTillQueue:
                case R.id.btnSnoozeTillComing:
                    snoozeTill();
                    break;
                case R.id.btnMoveAllToQ:
                    moveAllToQIf();
                    break;
                case R.id.btnRemoveAllFromQ:
                    removeAllFromQIf();
                    break;
            }
        } catch (Exception e) {
            Log.e("onReminderClick", e.toString());
        }
    }

    private void snoozeTill() {
        try {
            DialogSnooze.show(
                    context,
                    Lang.getString(context, R.string.action_snooze_till),
                    new DialogSnooze.AfterDialog() {
                        @Override
                        public void run(boolean yes) { }
                        @Override
                        public void run(boolean yes, boolean absolute, String relativeInterval, int relative, String dateTime) {
                            EditFx.hideFocus(context, getActivity().getCurrentFocus());
                            if (yes) {
                                ArrayList<ContentValues> alReminders = mReminderViews.mReminderAdapter.alReminders;
                                try {
                                    Date snoozeSpecific;
                                    // The dialog returns either an absolute date-time string or a
                                    // relative amount with an interval code; either way it becomes
                                    // one cutoff Date for the loop.
                                    if (absolute) {
                                        snoozeSpecific = DateUtils.getDateTime(dateTime);
                                    } else {
                                        snoozeSpecific = DateUtils.getDateTime(relative, relativeInterval);
                                    }
                                    int count = 0;
                                    // Walks from the last row to the first and snoozes each row
                                    // whose REMIND_ON is before the cutoff, passing that row's ID
                                    // and TYPE with the dialog's own choices and updateScreen
                                    // true. For example, with a cutoff of 18:00, rows due at 09:00
                                    // and 17:30 are snoozed and a row due at 19:00 is kept, so the
                                    // toast reports 2.
                                    for (int i = alReminders.size() - 1; i >= 0; --i) {
                                        Date remindOn = DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON"));
                                        if (remindOn.before(snoozeSpecific)) {
                                            int reminderId = alReminders.get(i).getAsInteger("ID");
                                            String reminderType = alReminders.get(i).getAsString("TYPE");
                                            snoozeReminder(reminderId, reminderType, absolute, relativeInterval, relative, dateTime, true);
                                            count++;
                                        }
                                    }
                                    // The toast shows how many rows were snoozed and the cutoff in
                                    // local time.
                                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_updated_till, count, DateUtils.getLocalDateTime(snoozeSpecific)));
                                } catch (Exception e) {
                                    Log.e("snoozeTill", e.toString());
                                }
                                // Sits outside the inner try, so the list is redrawn even if
                                // parsing or snoozing failed partway through.
                                refreshViewResume();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            Log.e("snoozeTill", e.toString());
        }
    }

    /**
     * Snoozes rows by the SNOOZE_DURATION setting and returns the ID values of the rows it
     * handled, joined by commas in the order visited; for rows with IDs 5, 7 and 9 that are all
     * due, the result is "9,7,5". With onlyDue set, a row is skipped only when its REMIND_ON
     * parses and lies after now, so a null or unparsable date still gets snoozed.
     */
    public String snoozeReminders(boolean onlyDue) {
        String alarmIds = "";
        try {
            // Defaults to 10 when the setting is absent; it is sent as a relative amount with
            // interval "M", with absolute false and an empty specific time.
            int minutes = new Settings(context, Db).getSettingInt("SNOOZE_DURATION", 10/*default*/);
            for (int i = mReminderViews.mReminderAdapter.alReminders.size() - 1; i >= 0; --i) {
                if (onlyDue) {
                    try {
                        String date_time = mReminderViews.mReminderAdapter.alReminders.get(i).getAsString("REMIND_ON");
                        Date dt = DateUtils.getDateTime(date_time);
                        if (dt != null && dt.after(DateUtils.getDateTime())) continue;
                    } catch (Exception ignored) {}
                }
                // Two keys are read here: the returned list collects the row's ID, while the
                // snooze call gets its RID.
                int id = mReminderViews.mReminderAdapter.alReminders.get(i).getAsInteger("ID");
                int reminderId = mReminderViews.mReminderAdapter.alReminders.get(i).getAsInteger("RID");
                String reminderType = mReminderViews.mReminderAdapter.alReminders.get(i).getAsString("TYPE");
                boolean absolute = false;
                String relativeInterval = "M";
                int snoozeDuration = minutes;
                String snoozeSpecific = "";
                // updateScreen is false here, unlike the dialog flow, and this method does not
                // redraw the list itself.
                snoozeReminder(reminderId, reminderType, absolute, relativeInterval, snoozeDuration, snoozeSpecific, false);
                alarmIds += (TextUtils.isEmpty(alarmIds) ? "" : ",") + id;
            }
        } catch (Exception e) {
            Log.e("snoozeReminders", e.toString());
        }
        return alarmIds;
    }

    /**
     * Passes everything on to Reminder.snoozeReminder with shiftDays fixed at 0, and logs any
     * failure instead of throwing it.
     */
    public void snoozeReminder(int reminderId, String reminderType, boolean absolute, String relativeInterval, int snoozeDuration, String snoozeSpecific, boolean updateScreen) {
        try {
            Reminder.snoozeReminder(
                    context,
                    reminderId,
                    reminderType,
                    absolute,
                    relativeInterval,
                    snoozeDuration,
                    snoozeSpecific,
                    0/*shiftDays*/,
                    updateScreen
            );
        } catch (Exception e) {
            Log.e("snoozeReminder", e.toString());
        }
    }

    private void moveAllToQIf() {
        try {
            DialogSnooze.show(
                    context,
                    Lang.getString(context, R.string.action_move_all_to_q),
                    new DialogSnooze.AfterDialog() {
                        @Override
                        public void run(boolean yes) { }
                        @Override
                        public void run(boolean yes, boolean absolute, String relativeInterval, int relative, String dateTime) {
                            EditFx.hideFocus(context, getActivity().getCurrentFocus());
                            if (yes) {
                                // Builds the cutoff the same way as the snooze dialog, but moves
                                // each earlier row into the queue through the adapter instead of
                                // snoozing it.
                                ArrayList<ContentValues> alReminders = mReminderViews.mReminderAdapter.alReminders;
                                try {
                                    Date snoozeSpecific;
                                    if (absolute) {
                                        snoozeSpecific = DateUtils.getDateTime(dateTime);
                                    } else {
                                        snoozeSpecific = DateUtils.getDateTime(relative, relativeInterval);
                                    }
                                    int iCount = 0;
                                    // Walking from the end means that if moveReminder removes row
                                    // i from alReminders, the rows not yet visited keep their
                                    // indexes.
                                    for (int i = alReminders.size() - 1; i >= 0; --i) {
                                        Date remindOn = DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON"));
                                        if (remindOn.before(snoozeSpecific)) {
                                            iCount++;
                                            mReminderViews.mReminderAdapter.moveReminder(i, true/*moveToQ*/);
                                        }
                                    }
                                    // The count covers only the rows that passed the cutoff test
                                    // before the loop ended.
                                    MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_moved_to_q, iCount));
                                } catch (Exception e) {
                                    Log.e("snoozeTill", e.toString());
                                }
                                refreshViewResume();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            Log.e("snoozeTill", e.toString());
        }
    }

    private void removeAllFromQIf() {
        // Asks for confirmation first; the negative button only closes the dialog, and the
        // positive button runs removeAllFromQ.
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_remove_all_from_q)
                .setMessage(Lang.getString(context, R.string.label_confirm) + " " + Lang.getString(context, R.string.action_remove_all_from_q) + "?")
                .setNegativeButton(R.string.action_no_need, null)
                .setPositiveButton(R.string.action_remove_from_q, (dialog, which) -> removeAllFromQ())
                .show();
    }

    private void removeAllFromQ() {
        try {
            moveReminders(false/*toQ*/);
        } catch (Exception e) {
            Log.e("removeAllFromToQ", e.toString());
        }
    }

    /**
     * The two branches differ only in the toast text. The count is the list size taken before the
     * loop, so the toast reports every row the loop tried, even if moveReminder changes the list
     * along the way.
     */
    protected void moveReminders(boolean toQ) {
        try {
            if (toQ) {
                int iCount = mReminderViews.mReminderAdapter.alReminders.size();
                // Works from the end for the same index reason as in moveAllToQIf.
                for (int i = iCount - 1; i >= 0; --i) {
                    mReminderViews.mReminderAdapter.moveReminder(i, toQ);
                }
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_moved_to_q, iCount));
            } else {
                int iCount = mReminderViews.mReminderAdapter.alReminders.size();
                for (int i = iCount - 1; i >= 0; --i) {
                    mReminderViews.mReminderAdapter.moveReminder(i, toQ);
                }
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_removed_from_q, iCount));
            }
        } catch (Exception e) {
            Log.e("moveReminders", e.toString());
        }
    }

}
