/*
 * Shows a month calendar, marks the days that have reminders or log entries, and lists the
 * selected day's reminders with actions for each one. refreshData loads a month's reminders and
 * logs into alAllReminders once, tracks that in mCalendarDateLoaded, and marks the calendar. It
 * then passes the chosen date to daySelected, which filters that cache into alReminders, the list
 * the adapter draws. The binder draws each row and sends its buttons to snoozing, completing,
 * calling, playing or opening the item, while the bulk snooze and move actions work on the same
 * list. Snoozing, completing and the bulk actions end in a full reload. initView must run before
 * refresh, because refreshData and daySelected use the views and lists it creates.
 */
package main.java.com.selvavia._new_ui.module_home;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvavia.musicplayer.PlayerNotificationService;
import com.johnnysapp.R;
import com.marcohc.robotocalendar.RobotoCalendarView;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogSnooze;
import main.java.com.selvavia._new_ui.custom_classes.libraries.IntentCalls;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.module_festivals.Activity_ContactGreetingEdit;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetingsContacts;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationView;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog_Entry;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Fragment_Home_Calendar extends FragmentEx {

    RobotoCalendarView rcMyCalendar;
    /**
     * alAllReminders holds every entry with a parseable REMIND_ON from each month loaded since the
     * last full reload, including entries that fall outside that month. alReminders is the
     * adapter's own backing list, so it is cleared and refilled in place and never reassigned; a
     * new list would not be seen by the adapter.
     */
    ArrayList<ContentValues> alAllReminders, alReminders;
    TextView tvNoReminders;
    LinearLayout llButtons;
    Button btnOpenMyLog, btnOpenPlans, btnSnoozeAll, btnMoveAll;

    /**
     * Keyed by the date string of a month's first day. A true value means that month's reminders
     * and logs are already in alAllReminders, so returning to that month marks the calendar from
     * the cache without a query. Every full reload clears it.
     */
    HashMap<String, Boolean> mCalendarDateLoaded = new HashMap<>();
    FastScrollRecyclerView rvReminders;
    RecyclerListAdapter<ContentValues> raReminders;
    /**
     * Counts of the selected day's log entries and plan items. daySelected counts these rows
     * instead of listing them, and the two button labels show the counts.
     */
    private int mCountMyLog = 0, mCountPlans = 0;

    /**
     * @return A new instance of fragment Fragment_Home_Calendar.
     */
    public static Fragment_Home_Calendar newInstance() {
        // Passes a null bundle, which the overload replaces with a new one.
        return newInstance(null);
    }

    public static Fragment_Home_Calendar newInstance(Bundle args) {
        Fragment_Home_Calendar fragment = new Fragment_Home_Calendar();
        // The given bundle is written to directly, so a caller's own bundle gains FRAGMENT_ID and
        // FRAGMENT_TITLE.
        if (args == null) args = new Bundle();
        args.putInt("FRAGMENT_ID", Modules.HOME_CALENDAR);
        args.putInt("FRAGMENT_TITLE", R.string.label_calendar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must exist before refresh runs, because refresh reads the calendar and list
        // views.
        mRootView = inflater.inflate(R.layout.__activity_home_fragment_calendar, null);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Moves the calendar back to today and selects it, then forces a full reload so the cache
        // is rebuilt for the current month.
        rcMyCalendar.setDate(new Date());
        rcMyCalendar.setSelected(true);
        refreshData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, including on first display right after
        // onCreateView. Changes made in screens opened from here with plain startActivity
        // therefore show on return.
        refreshData(true);
    }

    private void initView() {
        // A failure here is only printed and leaves the later fields null; refreshData and
        // daySelected then fail inside their own catch blocks.
        try {
            rcMyCalendar = mRootView.findViewById(R.id.rcMyCalendar);
            tvNoReminders = mRootView.findViewById(R.id.tvNoReminders);
            llButtons = mRootView.findViewById(R.id.llButtons);
            btnOpenMyLog = mRootView.findViewById(R.id.btnOpenMyLog);
            btnOpenPlans = mRootView.findViewById(R.id.btnOpenPlans);
            btnSnoozeAll = mRootView.findViewById(R.id.btnSnoozeAll);
            btnMoveAll = mRootView.findViewById(R.id.btnMoveAll);
            rvReminders = mRootView.findViewById(R.id.rvReminders);

            // Init lists
            alAllReminders = new ArrayList<>();
            alReminders = new ArrayList<>();

            // Setup reminders list adapter
            int listViewItemRes = R.layout.__activity_home_fragment_calendar_item;
            // The adapter binds rows from alReminders through mReminderBinder, so the list on
            // screen is whatever daySelected last put into that list.
            raReminders = new RecyclerListAdapter<>(context, rvReminders, listViewItemRes, alReminders, null, mReminderBinder);
            raReminders.mDividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.__divider_transparent_2dp));

            rcMyCalendar.setRobotoCalendarListener(mCalendarListener);
            rcMyCalendar.setShortWeekDays(true);
            rcMyCalendar.showDateTitle(true);

            // The custom callback returns a colour for a day, or 0 for none. Days 8 to 14 and days
            // 22 to 28 each contain exactly one occurrence of any weekday, so a weekDay of 7 on
            // those days is the second or fourth such day of the month. For example, day 10 with
            // weekDay 7 is red, and day 3 with weekDay 7 is not.
            rcMyCalendar.getCustomDateColor().setWeek(1, ContextCompat.getColor(context, R.color.red))
                    .setCustomCallback((day, weekDay, month, year) -> {
                        if (weekDay == 7 && ((day > 7 && day < 15) || (day > 21 && day < 29)))
                            return ContextCompat.getColor(context, R.color.red);
                        return 0;
                    });

            // Opens the log module filtered to entries modified between the shown day and that
            // same day, so only that day's logs appear.
            btnOpenMyLog.setOnClickListener(view -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("COMMON_TYPE_ID", "M");
                    bundle.putString("COMMON_TYPE_NAME", Lang.getString(context, R.string.label_modified));
                    bundle.putString("COMMON_MODE_ID", "B");
                    bundle.putString("COMMON_MODE_NAME", Lang.getString(context, R.string.label_between));
                    // The day shown, as refreshData takes it: the selected day, or the calendar's
                    // date when none is selected (on first display and after a month change).
                    Date day;
                    try { day = rcMyCalendar.getSelectedDay(); } catch (Exception none) { day = rcMyCalendar.getDate(); }
                    bundle.putString("COMMON_DATE_FROM", DateUtils.getDateStr(day));
                    bundle.putString("COMMON_DATE_TO", DateUtils.getDateStr(day));

                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putInt("TAB", 1);
                    fragmentArgs.putBundle("FILTER_OBJECT", bundle);

                    mListener.getMainActivity().startFragmentByTag(Modules.MY_LOG, fragmentArgs, 11);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            });
            // Opens the reminders module with a fixed plan filter labelled today. Unlike the log
            // button, it does not carry the selected day.
            btnOpenPlans.setOnClickListener(view -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("REMINDER_PLAN_ID", "D");
                    bundle.putString("REMINDER_PLAN_NAME", Lang.getString(context, R.string.label_today));
                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putInt("TAB", 1);
                    fragmentArgs.putBundle("FILTER_OBJECT", bundle);
                    mListener.getMainActivity().startFragmentByTag(Modules.REMINDERS, fragmentArgs, 11);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            });
            btnSnoozeAll.setOnClickListener(view -> snoozeTill());
            btnMoveAll.setOnClickListener(view -> moveAllToQ());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Snoozes in one pass every listed reminder for the selected day that has no positive QID and
     * is due before the time picked in the dialog.
     */
    private void snoozeTill() {
        try {
            DialogSnooze.show(context, Lang.getString(context, R.string.action_snooze_till), new DialogSnooze.AfterDialog() {
                @Override
                public void run(boolean okPressed, boolean showCal, String date, int duration, String timeNex) {
                    // Runs whether OK or cancel was pressed.
                    EditFx.hideFocus(context, getActivity().getCurrentFocus());

                    if (okPressed) {
                        try {
                            // When showCal is set, the target is parsed from the picked time
                            // string; otherwise it is built from a duration and a date.
                            Date dateObj = showCal ? DateUtils.getDateTime(timeNex) : DateUtils.getDateTime(duration, date);
                            int cntr = 0;
                            // Example: the target is 18:00 and the rows are due at 09:00 with QID
                            // 0, at 17:30 with QID 3 and at 19:00 with no QID. Only the 09:00 row
                            // is snoozed and the count is 1, because a null QID and a QID of 0
                            // both pass the test.
                            for (int i = alReminders.size() - 1; i >= 0; i--) {
                                if ((alReminders.get(i).getAsInteger("QID") == null || alReminders.get(i).getAsInteger("QID") <= 0) &&
                                        DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON")).before(dateObj)) {
                                    Reminder.snoozeReminder(context, alReminders.get(i).getAsInteger("RID"),
                                            alReminders.get(i).getAsString("TYPE"), showCal, date, duration, timeNex,
                                            0, true);
                                    cntr++;
                                }
                            }
                            // If a parse or a snooze throws, the rest of the loop and this toast
                            // are skipped, but the reload below still runs.
                            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_updated_till,
                                    cntr, DateUtils.getLocalDateTime(dateObj)));
                        } catch (Exception we1) {
                            Log.e("snoozeTill", we1.toString());
                        }
                        // Full reload so that the list and the calendar marks show the updated
                        // reminders.
                        refreshData(true);
                    }
                }

                @Override
                public void run(boolean okPressed) {
                }
            });

        } catch (Exception we) {
            Log.e("snoozeTill", we.toString());
        }
    }

    /**
     * Selects rows the same way as snoozeTill: no positive QID and due before the picked time.
     * Each match is passed to Reminder.moveReminder instead of being snoozed, and the toast
     * reports only the count.
     */
    private void moveAllToQ() {
        try {
            DialogSnooze.show(context, Lang.getString(context, R.string.action_move_all_to_q), new DialogSnooze.AfterDialog() {
                @Override
                public void run(boolean okPressed, boolean showCal, String date, int duration, String timeNex) {
                    EditFx.hideFocus(context, getActivity().getCurrentFocus());

                    if (okPressed) {
                        try {
                            Date dateObj = showCal ? DateUtils.getDateTime(timeNex) : DateUtils.getDateTime(duration, date);
                            int cntr = 0;
                            for (int i = alReminders.size() - 1; i >= 0; i--) {
                                if ((alReminders.get(i).getAsInteger("QID") == null || alReminders.get(i).getAsInteger("QID") <= 0) &&
                                        DateUtils.getDateTime(alReminders.get(i).getAsString("REMIND_ON")).before(dateObj)) {
                                    cntr++;
                                    Reminder.moveReminder(context, alReminders.get(i).getAsInteger("RID"),
                                            alReminders.get(i).getAsString("TYPE"), true, true);
                                }
                            }
                            MsgHelper.ToastIt(Lang.getString(context, R.string.msg_reminders_moved_to_q, cntr));
                        } catch (Exception we1) {
                            Log.e("snoozeTill", we1.toString());
                        }
                        // Runs after the inner catch as well, so a failed move still reloads the
                        // list.
                        refreshData(true);
                    }
                }

                @Override
                public void run(boolean okPressed) {
                }
            });

        } catch (Exception we) {
            Log.e("snoozeTill", we.toString());
        }
    }

    /**
     * With reloadAllMonth true, the cache is dropped and rebuilt for the shown month. With false,
     * used on month changes, loaded entries are kept, so a month already seen is only marked
     * again.
     */
    private void refreshData(boolean reloadAllMonth) {
        try {
            if (reloadAllMonth) {
                alAllReminders.clear();
                alReminders.clear();
                mCalendarDateLoaded.clear();
            }

            Date dateSelected;
            // getSelectedDay can throw when no day is selected, as after a month change. The
            // calendar's current date is used in that case, and today's date is used if the view
            // is missing or both return null.
            try {
                dateSelected = rcMyCalendar == null ? DateUtils.getDate() : rcMyCalendar.getSelectedDay();
            } catch (Exception itsNull) {
                dateSelected = rcMyCalendar == null ? DateUtils.getDate() : rcMyCalendar.getDate();
            }
            if (dateSelected == null)
                dateSelected = DateUtils.getDate();

            // firstDate and lastDate bound the month of the chosen day. The first date's string
            // serves both as the cache key and as the start of both queries.
            Date firstDate = DateUtils.firstDate(dateSelected);
            Date lastDate = DateUtils.lastDate(dateSelected);
            String firstDateStr = DateUtils.getDateStr(firstDate);
            // A missing map entry counts as not loaded.
            if (mCalendarDateLoaded.get(firstDateStr) != null && mCalendarDateLoaded.get(firstDateStr)) {
                // Month already loaded, re-mark the calendar from cache
                for (ContentValues contentValues : alAllReminders) {
                    Date calDate = DateUtils.getDate(contentValues.getAsString("REMIND_ON"));
                    if (calDate != null && DateUtils.sameMonth(calDate, firstDate)) {
                        // Image 1 marks reminders. Image 2 marks log entries and PLAN items, the
                        // same rows that daySelected counts instead of listing.
                        if (!TextUtils.equals("ML", contentValues.getAsString("TYPE")) &&
                                !TextUtils.equals("PLAN", contentValues.getAsString("TASK_TYPE")))
                            rcMyCalendar.markCircleImage1(calDate);
                        else rcMyCalendar.markCircleImage2(calDate);
                    }
                }

            } else {
                // Reload from both reminders and logs
                ArrayList<ContentValues> monthReminders = new ArrayList<>();

                // Reminders due within the month; a null result is treated as none.
                ArrayList<ContentValues> calendarList = Reminder.getRemindersIn(getActivity(), Db,
                        firstDateStr, DateUtils.getDateStr(lastDate));
                if (calendarList != null) monthReminders.addAll(calendarList);

                MyLogs myLogs = new MyLogs(context, Db);
                // BETWEEN is inclusive, so logs dated on the first and last day are included, and
                // DATE() drops the time part of TRN_DATE.
                if (myLogs.openSearch(" WHERE DATE(TRN_DATE) BETWEEN '" + firstDateStr +
                        "' AND '" + DateUtils.getDateStr(lastDate) + "' ", "", Activity_Base.publicSearchMode)) {
                    for (MyLogs.Record mlRec : myLogs.recordsList) {
                        // Each log becomes a row shaped like a reminder: TYPE ML, QID and RID 0,
                        // TASK_TYPE taken from the log's PTYPE, and REMIND_ON taken from its date.
                        // The marking, filtering and binding code can then handle both kinds the
                        // same way.
                        ContentValues cv = new ContentValues();
                        cv.put("TYPE", "ML");
                        cv.put("NAME", mlRec.TRN_NAME);
                        cv.put("DESCRIPTION", mlRec.TRN_DESC);
                        cv.put("QID", 0);
                        cv.put("TASK_TYPE", mlRec.PTYPE);
                        cv.put("RID", 0);
                        cv.put("ID", mlRec.ID);
                        cv.put("PID", mlRec.PID);
                        cv.put("REMIND_ON", mlRec.TRN_DATE);
                        monthReminders.add(cv);
                    }
                }

                // Rows whose REMIND_ON cannot be parsed are neither marked nor cached. Rows
                // outside the month are cached but not marked, so they still appear if their day
                // is selected later.
                for (ContentValues contentValues : monthReminders) {
                    Date calDate = DateUtils.getDate(contentValues.getAsString("REMIND_ON"));
                    if (calDate != null) {
                        if (DateUtils.sameMonth(calDate, firstDate)) {
                            if (!TextUtils.equals("ML", contentValues.getAsString("TYPE")) &&
                                    !TextUtils.equals("PLAN", contentValues.getAsString("TASK_TYPE")))
                                rcMyCalendar.markCircleImage1(calDate);
                            else {
                                rcMyCalendar.markCircleImage2(calDate);

                            }
                        }
                        alAllReminders.add(contentValues);
                    }
                }

                // The month is flagged as loaded only after all its rows are in, so a failure
                // above leaves it unflagged and it is queried again next time.
                mCalendarDateLoaded.put(firstDateStr, true);
            }
            // Rebuilds the day list for the chosen date, whether the data came from the cache or
            // from the database.
            daySelected(dateSelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Month buttons keep the cache, so only a month not seen since the last full reload is
     * queried.
     */
    private void monthChanged() {
        try {
            refreshData(false);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Splits the cached rows for one day: ML rows and PLAN rows are only counted, and every other
     * row is listed in alReminders. Days are compared as date strings, so the time of day is
     * ignored. A null date leaves the list empty and hides the button bar.
     */
    private void daySelected(Date date) {
        try {
            mCountMyLog = 0;
            mCountPlans = 0;
            alReminders.clear();
            if (date != null) {
                String day = DateUtils.getDateStr(date);
                Date calDate;
                for (ContentValues contentValues : alAllReminders) {
                    calDate = DateUtils.getDate(contentValues.getAsString("REMIND_ON"));
                    if (calDate != null && day.equals(DateUtils.getDateStr(calDate))) {
                        // TYPE ML is tested first, so a log whose PTYPE is PLAN counts as a log,
                        // not as a plan.
                        if (TextUtils.equals("ML", contentValues.getAsString("TYPE"))) mCountMyLog++;
                        else if (TextUtils.equals(contentValues.getAsString("TASK_TYPE"), "PLAN"))
                            mCountPlans++;
                        else alReminders.add(contentValues);
                    }
                }
            }

            // Example: 2 logs, 0 plans and 1 reminder show the bar with My Logs: 2, hide the plans
            // button and show both bulk buttons. Counts of 0, 0 and 0 hide the whole bar.
            if (mCountMyLog + mCountPlans + alReminders.size() > 0) {
                llButtons.setVisibility(View.VISIBLE); // Show
                btnOpenMyLog.setText("My Logs: " + mCountMyLog);
                btnOpenPlans.setText("Day's toDOs: " + mCountPlans);
                btnOpenMyLog.setVisibility(mCountMyLog == 0 ? View.GONE : View.VISIBLE);
                btnOpenPlans.setVisibility(mCountPlans == 0 ? View.GONE : View.VISIBLE);
                btnSnoozeAll.setVisibility(alReminders.size() > 0 ? View.VISIBLE : View.GONE);
                btnMoveAll.setVisibility(alReminders.size() > 0 ? View.VISIBLE : View.GONE);
            } else
                llButtons.setVisibility(View.GONE);

            // The adapter holds alReminders itself, so a notify is enough once the list has been
            // refilled in place.
            raReminders.notifyDataSetChanged();
            rvReminders.setVisibility((alReminders.size() == 0 ? View.GONE : View.VISIBLE));
            tvNoReminders.setVisibility((alReminders.size() > 0 ? View.GONE : View.VISIBLE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region reminders list maintenance
    private final RobotoCalendarView.RobotoCalendarListener mCalendarListener = new RobotoCalendarView.RobotoCalendarListener() {

        @Override
        public void onDayClick(Date date) {
            daySelected(date);
        }

        @Override
        public void onRightButtonClick() {
            monthChanged();
        }

        @Override
        public void onLeftButtonClick() {
            monthChanged();
        }

        @Override
        public void onDayLongClick(Date date) {
        }
    };

    /**
     * Draws the rows of alReminders and handles their clicks. Each button's tag holds the row
     * position as a string, which OnButtonClick reads back.
     */
    private final RecyclerListAdapter.Binder mReminderBinder = new RecyclerListAdapter.Binder() {
        @Override
        public void onBindView(RecyclerListAdapter ra, RecyclerListAdapter.ItemViewHolder itemViewHolder, int position) {
            try {
                TextView tvTime = itemViewHolder.mItemView.findViewById(R.id.textTime);
                TextView tvName = itemViewHolder.mItemView.findViewById(R.id.textName);
                TextView tvRemind = itemViewHolder.mItemView.findViewById(R.id.textReminder);
                ImageView imgAlarmIndicator = itemViewHolder.mItemView.findViewById(R.id.icon2);

                ImageButton btnSnooze = itemViewHolder.mItemView.findViewById(R.id.btnReminderSnooze);
                ImageButton btnStatus = itemViewHolder.mItemView.findViewById(R.id.btnReminderStatus);

                ImageButton btnCall = itemViewHolder.mItemView.findViewById(R.id.btnToDoCall);
                ImageButton btnSMS = itemViewHolder.mItemView.findViewById(R.id.btnToDoSMS);

                ImageButton btnOpen = itemViewHolder.mItemView.findViewById(R.id.btnViewItem);
                ImageButton btnPlayPrayer = itemViewHolder.mItemView.findViewById(R.id.btnPlayPrayer);
                btnPlayPrayer.setVisibility(View.GONE);

                // Name and description are rendered through Html.fromHtml, so line breaks are
                // turned into HTML breaks or into ". " below.
                String logPrefix = "";
                String type = alReminders.get(position).getAsString("TYPE");
                Date dtReminderDate = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                String name = alReminders.get(position).getAsString("NAME");
                String description;

                if (TextUtils.equals(type, "C")) {
                    // Medicine schedule rows take their name from the prescription looked up by
                    // ID; line breaks become HTML breaks and the name may use up to three lines.
                    name = Table_MedicinePrescription.getInfo(Db, alReminders.get(position).getAsInteger("ID")).nameStr.replace("\n", "<br />");
                    tvName.setMaxLines(3);
                    description = "";

                } else
                    description = alReminders.get(position).getAsString("DESCRIPTION").trim().replace("\n", ". ");

                // A positive QID adds a red, bold (Q) prefix to the name.
                if (alReminders.get(position).getAsInteger("QID") != null &&
                        alReminders.get(position).getAsInteger("QID") > 0)
                    name = "<font color='#ff2244'><strong>(Q)</strong></font> " + name;

                Calendar cal = Calendar.getInstance();
                cal.setTime(dtReminderDate);
                // PLAN rows show PLAN in place of a time and use their description as the name.
                if (TextUtils.equals(alReminders.get(position).getAsString("TASK_TYPE"), "PLAN")) {
                    tvTime.setText("PLAN");
                    name = description;
                    description = "";
                } else {
                    tvTime.setText(DateUtils.getLocalTime(dtReminderDate));
                    if (TextUtils.equals("T", alReminders.get(position).getAsString("TYPE")) &&
                            TextUtils.equals("TIMR", alReminders.get(position).getAsString("TASK_TYPE"))) {
                        // Countdown to completion
                        if (!alReminders.get(position).containsKey("TASK_TIME")) {
                            ToDo toDo = new ToDo(context, Db);
                            toDo.openToDo(alReminders.get(position).getAsInteger("ID"));
                            // Got the Record
                            alReminders.get(position).put("TASK_TIME", toDo.record().getAsString("TASK_TIME"));
                        }
                        // Appends the absolute number of seconds between the task time and now, as
                        // formatted by DateUtils.timeStrX. Because the value is absolute, a task
                        // 90 seconds ahead and one 90 seconds past both give 90.
                        description += (TextUtils.isEmpty(description) ? "" : "<br>") +
                                DateUtils.timeStrX(DateUtils.diffInSecondsAbs(DateUtils.getDateTime(alReminders.get(position).getAsString("TASK_TIME")), DateUtils.getDateTime()));
                    }
                }

                if (TextUtils.equals("ML", alReminders.get(position).getAsString("TYPE"))) {
                    logPrefix = "<small>(log) </small>";
                }

                // When there is no name, the description moves into the name line and the second
                // line is hidden.
                if (TextUtils.isEmpty(name)) {
                    tvName.setText(Html.fromHtml(logPrefix + description));
                    tvRemind.setVisibility(View.GONE);
                } else {
                    tvName.setText(Html.fromHtml(logPrefix + name));
                    tvRemind.setText(Html.fromHtml(description));
                    tvRemind.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
                }

                if (TextUtils.equals(alReminders.get(position).getAsString("TASK_TYPE"), "PRAY"))
                    btnPlayPrayer.setVisibility(View.VISIBLE);
                else
                    btnPlayPrayer.setVisibility(View.GONE);

                tvRemind.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

                // T - ToDo
                // S - Scribble
                // M - Medication
                // C - Medicine schedule
                // G - Greeting
                // F - Festival
                // ML - My Log
                switch (type) {
                    // A rotation of 90 on G and T rows matches the collapsed state, which onClick
                    // changes to 0 when it opens the action panel. A null TYPE throws at this
                    // switch and is caught.
                    case "G":
                    case "T":
                        imgAlarmIndicator.setRotation(90);
                        imgAlarmIndicator.setVisibility(View.VISIBLE);
                        break;
                    case "F":
                    case "ML":
                    case "S":
                        imgAlarmIndicator.setRotation(0);
                        imgAlarmIndicator.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imgAlarmIndicator.setVisibility(View.GONE);
                        break;
                }

                // Play Prayer button
                btnPlayPrayer.setTag("" + position);
                // Every button gets the same handler, which tells them apart by view ID; the tag
                // set just before carries the row position.
                btnPlayPrayer.setOnClickListener(this::OnButtonClick);

                // Snooze button
                btnSnooze.setTag("" + position);
                btnSnooze.setOnClickListener(this::OnButtonClick);

                // Completed button
                btnStatus.setTag("" + position);
                btnStatus.setOnClickListener(this::OnButtonClick);

                // Call Button
                btnCall.setTag("" + position);
                btnCall.setOnClickListener(this::OnButtonClick);

                // SMS Button
                btnSMS.setTag("" + position);
                btnSMS.setOnClickListener(this::OnButtonClick);

                // View Button
                btnOpen.setTag("" + position);
                btnOpen.setOnClickListener(this::OnButtonClick);

                // Recycled views start collapsed, which matches the 90 degree indicator set above
                // for G and T rows.
                View llMoreActions = itemViewHolder.mItemView.findViewById(R.id.llMoreActions);
                llMoreActions.setVisibility(View.GONE);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void OnButtonClick(View view) {
            try {
                // Reads the row position from the tag written in onBindView and acts on that row
                // of alReminders.
                int pos = Integer.parseInt(view.getTag().toString());

                switch (view.getId()) {
                    case R.id.btnReminderSnooze: {
                        int reminderId = alReminders.get(pos).getAsInteger("RID");
                        String reminderType = alReminders.get(pos).getAsString("TYPE");
                        String reminderDesc = alReminders.get(pos).getAsString("DESCRIPTION");

                        // Only the one-argument callback acts here, and it reloads everything on
                        // OK.
                        DialogSnooze.show(context, reminderDesc, reminderId, reminderType, new DialogSnooze.AfterDialog() {
                            @Override
                            public void run(boolean okPressed, boolean showCal, String date, int duration, String timeNex) {
                            }

                            @Override
                            public void run(boolean okPressed) {
                                if (okPressed) refreshData(true);
                            }
                        });
                    }
                    break;

                    case R.id.btnToDoSMS:
                    case R.id.btnToDoCall: {
                        String contactUri = alReminders.get(pos).getAsString("CONTACT_URI");
                        // A missing contact URI is passed as an empty string. SMS passes 0 and
                        // call passes -1 as the type value.
                        if (contactUri == null) contactUri = "";
                        int rid = alReminders.get(pos).getAsInteger("ID");
                        int type = view.getId() == R.id.btnToDoSMS ? 0 : -1;

                        Activity_ReminderAlert.callOrSMS(context, rid, type, contactUri,
                                alReminders.get(pos).getAsString("NAME"),
                                alReminders.get(pos).getAsString("DESCRIPTION"),
                                true, null, null, 0);
                    }
                    break;
                    case R.id.btnViewItem:
                        onOpenClick(pos);
                        break;

                    case R.id.btnPlayPrayer: {
                        // CONTACT_URI holds fields joined by "---". The third field goes into the
                        // queued item's description and the fourth is the path or URL, so a value
                        // with fewer than four fields throws and is caught.
                        String[] mediaQid = alReminders.get(pos).getAsString("CONTACT_URI").split("---");
                        String pathName = mediaQid[2];
                        String pathFile = mediaQid[3];
                        // Remote media is opened through an intent
                        if (pathFile.startsWith("http")) {
                            Intent urlReq = new Intent();
                            urlReq.setData(Uri.parse(pathFile));
                            startActivity(urlReq);
                        } else {
                            // Local file
                            File fileToPlay = new File(pathFile);
                            String mime = IntentCalls.getMime(context, fileToPlay);
                            // An audio file is queued alone, at index 0, in the player service;
                            // any other file goes to Activity_Browse.openAFile.
                            if (mime.startsWith("audio/")) {
                                ArrayList<ContentValues> queuedMedia = new ArrayList<>();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("name", alReminders.get(pos).getAsString("DESCRIPTION"));
                                contentValues.put("description", pathName);
                                contentValues.put("group_name", "");
                                contentValues.put("thumbnail", "");
                                contentValues.put("path", pathFile);
                                queuedMedia.add(contentValues);
                                // Start the player
                                PlayerNotificationService.startMusicPlayer(context, queuedMedia, 0);
                            } else
                                Activity_Browse.openAFile(context, fileToPlay);
                        }
                        // Update the status of reminder to completed
                        Reminder.updateCompleted(context, alReminders.get(pos).getAsInteger("RID"),
                                alReminders.get(pos).getAsString("TYPE"), 0, true, false, "");
                    }
                    break;

                    case R.id.btnReminderStatus: {
                        try {
                            int iSourceId = alReminders.get(pos).getAsInteger("ID");
                            int iReminderId = alReminders.get(pos).getAsInteger("RID");
                            String reminderType = alReminders.get(pos).getAsString("TYPE");

                            // The callback passed in reloads the full list once the dialog
                            // completes the item.
                            Reminder.showCompleteDialog(context, iSourceId, iReminderId,
                                    alReminders.get(pos).getAsString("NAME"),
                                    reminderType, alReminders.get(pos).getAsString("TASK_TYPE"),
                                    alReminders.get(pos).getAsString("DESCRIPTION"), () -> refreshData(true));

                        } catch (Exception re) {
                            Log.e("updateReminder", re.toString());
                        }
                    }
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Click Listener for Open Button

        public void onOpenClick(int position) {
            // Opens the row's item according to its TYPE. C, ML and G start their screens for a
            // result and return at once, so onActivityResult reloads later. F starts its screen
            // directly and leaves i null, and M opens nothing. Only S and T reach the shared tail
            // that adds NID, ID and the reminder flags.
            try {
                Intent i = null;
                switch (alReminders.get(position).getAsString("TYPE")) {
                    case "M":
                        i = null;
                        break;

                    case "C":
                        i = new Intent(context, Activity_MedicationView.class);
                        // The schedule's pid field, not the row's ID, is what the medication view
                        // receives.
                        Table_MedicineSchedules record = Table_MedicineSchedules.get(Db, alReminders.get(position).getAsInteger("ID"));
                        i.putExtra("ID", record.getFieldInt("pid"));
                        startActivityForResult(i, 1);
                        return;

                    case "ML":
                        Intent myLogIntent = new Intent(context, Activity_MyLog_Entry.class);
                        myLogIntent.putExtra("ID", alReminders.get(position).getAsInteger("ID"));
                        myLogIntent.putExtra("PID", alReminders.get(position).getAsInteger("PID"));
                        myLogIntent.putExtra("PTYPE", alReminders.get(position).getAsString("TASK_TYPE"));

                        startActivityForResult(myLogIntent, 1);
                        return;

                    case "G":
                        Intent greetingIntent = new Intent(context, Activity_ContactGreetingEdit.class);
                        greetingIntent.putExtra("ID", alReminders.get(position).getAsInteger("ID"));
                        startActivityForResult(greetingIntent, 1);
                        return;

                    case "S":
                        i = new Intent(getActivity(), Activity_Scribble_View.class);
                        break;

                    case "T":
                        String taskPlanType = alReminders.get(position).getAsString("TASK_TYPE");
                        // PLST and PLAN open the plan entry screen; every other task type opens
                        // the general entry screen.
                        if (taskPlanType.equals("PLST") || taskPlanType.equals("PLAN"))
                            i = new Intent(context, Activity_ToDoEntry_PLST.class);
                        else
                            i = new Intent(context, Activity_ToDoEntry_GNRL.class);
                        break;

                    case "F": {
                        Date greetingDate = DateUtils.getDateTime(alReminders.get(position).getAsString("REMIND_ON"));
                        Intent intent = new Intent(context, Activity_FestivalsGreetingsContacts.class);
                        intent.putExtra("festgreet_id", alReminders.get(position).getAsInteger("ID"));
                        intent.putExtra("festgreet", alReminders.get(position).getAsString("NAME"));
                        intent.putExtra("festgreet_tye", "F");
                        intent.putExtra("festgreet_date", DateUtils.getDateStr(greetingDate));
                        Fragment_Home_Calendar.this.context.startActivity(intent);
                    }
                    break;
                }
                if (i == null)
                    return;

                // NID is added only when a notification exists for the row's TYPE and RID.
                Notification notificationObject = new Notification(getActivity(), Db);
                if (notificationObject.get(alReminders.get(position).getAsString("TYPE"), alReminders.get(position).getAsInteger("RID")))
                    i.putExtra("NID", notificationObject.NID);

                i.putExtra("ID", alReminders.get(position).getAsInteger("ID"));
                i.putExtra("FROM_REMINDER", false);
                i.putExtra("REMINDER_ALERT", false);
                getActivity().startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onClick(RecyclerListAdapter ra, View itemView, int position) {
            // On a row click, T and G rows toggle the extra action panel, and F, ML, S and C rows
            // open the item. Other types, such as M, do nothing.
            try {
                switch (alReminders.get(position).getAsString("TYPE")) {
                    case "T":
                    case "G":
                        // Show Call Button
                        View llMoreActions = itemView.findViewById(R.id.llMoreActions);
                        ImageView img = itemView.findViewById(R.id.icon2);
                        // Collapsing restores the 90 degree indicator set in onBindView, and
                        // expanding sets it to 0.
                        if (llMoreActions.getVisibility() == View.VISIBLE) {
                            llMoreActions.setVisibility(View.GONE);
                            img.setRotation(90);
                        } else {
                            llMoreActions.setVisibility(View.VISIBLE);
                            img.setRotation(0);
                            ContactData contactData = new ContactData(context);
                            contactData.getContactData(alReminders.get(position).getAsString("CONTACT_URI"));
                            // Call and SMS are hidden only when the name yields no number and
                            // there is no usable contact, meaning CONTACT_URI is empty or
                            // ContactData reports it as not valid.
                            if (CommunicationUtils.extractNumbers(alReminders.get(position).getAsString("NAME"), 10).size() == 0 && (TextUtils.isEmpty(alReminders.get(position).getAsString("CONTACT_URI")) || !contactData.valid())) {
                                itemView.findViewById(R.id.btnToDoCall).setVisibility(View.GONE);
                                itemView.findViewById(R.id.btnToDoSMS).setVisibility(View.GONE);
                            } else {
                                itemView.findViewById(R.id.btnToDoCall).setVisibility(View.VISIBLE);
                                itemView.findViewById(R.id.btnToDoSMS).setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case "F":
                    case "ML":
                    case "S":
                    case "C":
                        onOpenClick(position);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(RecyclerListAdapter ra, View itemView, int position) {
            // Long press, drag and swipe are all declined by returning false.
            return false;
        }

        @Override
        public boolean onItemMove(RecyclerListAdapter ra, int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public boolean onItemDismiss(RecyclerListAdapter ra, int position) {
            return false;
        }
    };
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reloads after any screen started for a result, whatever the request or result code.
        refreshData(true);
    }
}
