package main.java.com.selvavia._new_ui.module_reminders.reminders;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;

/**
 * Upcoming reminders view. With the pending filter the list is staged by date: today (with
 * everything overdue), this week, this month, this year and others (STAGE_ID -1 to 3). Stages are
 * shown up to mShownStage, more stages are added only while the list is still empty, and the last
 * row carries the size and title of the next stage that has reminders for the "show next" button.
 * Any other status filter lists every matching reminder at once.
 */
public class ReminderViewReminder extends ReminderViewBase {

    private static final int STAGE_TODAY = -1, STAGE_OTHERS = 3;

    /**
     * The last stage loaded so far. It is kept across resume() calls, so a refresh after an
     * action keeps the stages the user opened.
     */
    private int mShownStage = STAGE_TODAY;

    public ReminderViewReminder(Fragment_Reminders fragment) {
        super(fragment, ReminderViewBase._MODE_REMINDER);
        init();
    }

    public void init() {
        super.initView(false);
    }

    @Override
    public void show() {
        resume();
    }

    public void resume() {
        try {
            ArrayList<ContentValues> alRows = new ArrayList<>();
            if (isPendingFilter()) {
                // Stages up to the one already shown are always loaded. Later stages are added
                // only while nothing has been found yet, so the first screen is never empty when
                // reminders exist further ahead.
                for (int stage = STAGE_TODAY; stage <= STAGE_OTHERS; stage++) {
                    if (stage > mShownStage && alRows.size() > 0) break;
                    addStage(stage, alRows);
                    mShownStage = Math.max(mShownStage, stage);
                }
                markNextStage(alRows);
            } else {
                addRows(getResultCursor("", "", ""), STAGE_OTHERS, alRows, false);
            }

            mReminderAdapter.alReminders.clear();
            mReminderAdapter.alReminders.addAll(alRows);
            mReminderAdapter.raReminders.notifyDataSetChanged();
            mFragment.rvReminders.setVisibility(mReminderAdapter.alReminders.size() > 0 ? View.VISIBLE : View.GONE);
            mFragment.tvNoRecords.setVisibility(mReminderAdapter.alReminders.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("ReminderViewReminder.resume", e.toString());
        }
    }

    /**
     * Opens the next stage that has reminders (the one the last row announces) and reloads.
     */
    public void showNextSetOfReminders() {
        try {
            for (int stage = mShownStage + 1; stage <= STAGE_OTHERS; stage++) {
                mShownStage = stage;
                if (countStage(stage) > 0) break;
            }
        } catch (Exception e) {
            Log.e("showNextSetOfReminders", e.toString());
        }
        resume();
    }

    private boolean isPendingFilter() {
        return mFilters == null || "P".equals(mFilters.mFilterData.getString("REMINDER_STATUS_ID", "P"));
    }

    private void addStage(int stage, ArrayList<ContentValues> alRows) {
        String[] window = getStageWindow(stage);
        addRows(getResultCursor(window[0], window[1], window[2]), stage, alRows, true);
    }

    private int countStage(int stage) {
        String[] window = getStageWindow(stage);
        Cursor c = getResultCursor(window[0], window[1], window[2]);
        if (c == null) return 0;
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Every row gets the keys ReminderBinder and Fragment_Reminders read: RID (the reminder id),
     * STAGE_ID, STAGE_IS_TITLE (true on the first row of a stage) and an empty next-stage marker.
     */
    private void addRows(Cursor cResult, int stage, ArrayList<ContentValues> alRows, boolean withTitle) {
        if (cResult == null) return;
        try {
            boolean first = true;
            while (cResult.moveToNext()) {
                ContentValues cv = getResultDataForItem(cResult);
                if (cv == null) continue;
                cv.put("RID", cv.getAsInteger("ID"));
                cv.put("STAGE_ID", stage);
                cv.put("STAGE_IS_TITLE", withTitle && first);
                cv.put("NEXT_STAGE_COUNT", 0);
                cv.put("NEXT_STAGE_TITLE", "");
                alRows.add(cv);
                first = false;
            }
        } finally {
            cResult.close();
        }
    }

    private void markNextStage(ArrayList<ContentValues> alRows) {
        if (alRows.size() == 0) return;
        for (int stage = mShownStage + 1; stage <= STAGE_OTHERS; stage++) {
            int count = countStage(stage);
            if (count > 0) {
                ContentValues last = alRows.get(alRows.size() - 1);
                last.put("NEXT_STAGE_COUNT", count);
                last.put("NEXT_STAGE_TITLE", getStageTitle(stage) + " (" + count + ")");
                return;
            }
        }
    }

    private String getStageTitle(int stage) {
        switch (stage) {
            case STAGE_TODAY: return Lang.getString(context, R.string.label_today);
            case 0: return Lang.getString(context, R.string.label_this_week);
            case 1: return Lang.getString(context, R.string.label_this_month);
            case 2: return Lang.getString(context, R.string.label_this_year);
            default: return Lang.getString(context, R.string.label_others);
        }
    }

    /**
     * The value, operator and lower bound given to getResultCursor for one stage. Each stage
     * starts after the end of the one before it, so no reminder is listed twice; a week running
     * into the next month or year simply leaves the later stage shorter.
     */
    private String[] getStageWindow(int stage) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.getDate());
        String today = DateUtils.getDateStr(cal.getTime());

        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.DATE, 6);
        String endOfWeek = max(today, DateUtils.getDateStr(cal.getTime()));

        cal.setTime(DateUtils.getDate());
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String endOfMonth = max(endOfWeek, DateUtils.getDateStr(cal.getTime()));

        cal.setTime(DateUtils.getDate());
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        String endOfYear = max(endOfMonth, DateUtils.getDateStr(cal.getTime()));

        switch (stage) {
            case STAGE_TODAY: return new String[]{today, "<=", ""};
            case 0: return new String[]{endOfWeek, "<=", today};
            case 1: return new String[]{endOfMonth, "<=", endOfWeek};
            case 2: return new String[]{endOfYear, "<=", endOfMonth};
            default: return new String[]{endOfYear, ">", ""};
        }
    }

    // Stored dates (yyyy-MM-dd) order the same as text.
    private static String max(String a, String b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
