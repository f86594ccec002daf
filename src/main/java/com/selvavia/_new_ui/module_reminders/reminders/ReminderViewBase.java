/*
 * Builds the list of pending reminders that the fragment shows, with one query per mode. initView
 * takes the fragment listener's filter and creates the adapter. refreshView then runs the SQL that
 * getResultSQL builds for mMode, and passes each row to getResultDataForItem. That method adds
 * display fields taken from the source record that the row's TYPE and PID point to. The adapter's
 * list is cleared and refilled on each refresh, and the fragment shows either its list or its
 * no-records view, so initView has to run before refreshView.
 */
package main.java.com.selvavia._new_ui.module_reminders.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.filters.Filters_Reminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneItems;
import main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes.MilestoneReminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_reminders.Fragment_Reminders;

public class ReminderViewBase {
    /**
     * The four modes pick the WHERE clause, the search clause and the sort order in getResultSQL,
     * and any value other than 1 to 3 takes the reminder branch.
     */
    final public static int _MODE_REMINDER = 0;
    final public static int _MODE_PLAN = 1;
    final public static int _MODE_PLST = 2;
    final public static int _MODE_TIMR = 3;

    /**
     * Fixed at construction, so one instance always builds the same kind of query.
     */
    public final int mMode;

    public final Fragment_Reminders mFragment;

    /**
     * Created in initView; refreshView fills its alReminders list and notifies raReminders.
     */
    public ReminderAdapter mReminderAdapter;
    /**
     * May stay null if the listener gives no filter, and getResultSQL falls back to defaults in
     * that case.
     */
    public Filters_Reminders mFilters;

    public final Context context;
    public final SQLiteDatabase Db;


    /**
     * These record helpers are created together on the first converted row and reused for every
     * later row, and the null check on mScribbles guards all six.
     */
    Scribbles mScribbles;
    ToDo mToDo;
    ProjectScheduleReminders mProjectScheduleReminders;
    ProjectSchedule mProjectSchedule;
    MilestoneReminders mMilestoneReminders;
    MilestoneItems mMilestoneItems;

    /**
     * Only copies the database and context from the fragment; the adapter does not exist until
     * initView is called.
     */
    public ReminderViewBase(Fragment_Reminders fragment, int mode) {
        mFragment = fragment;
        Db = fragment.Db;
        context = fragment.context;
        mMode = mode;
    }

    public void refreshView() {
        try {
            // Clearing first keeps repeated refreshes from duplicating rows.
            mReminderAdapter.alReminders.clear();
            // Empty arguments leave out the date condition entirely.
            Cursor cResult = getResultCursor("", "", "");
            if (cResult != null) {
                try {
                    if (cResult.getCount() > 0) {
                        while (cResult.moveToNext()) {
                            ContentValues cvData = getResultDataForItem(cResult);
                            // A null result means the row could not be converted, so it is
                            // skipped.
                            if (cvData != null)
                                mReminderAdapter.alReminders.add(cvData);
                        }
                    }
                } finally {
                    // The cursor is closed even if converting a row throws.
                    cResult.close();
                }
            }
            // The adapter is notified once, after the whole list has been rebuilt.
            mReminderAdapter.raReminders.notifyDataSetChanged();
            mFragment.rvReminders.setVisibility(mReminderAdapter.alReminders.size() > 0 ? View.VISIBLE : View.GONE);
            mFragment.tvNoRecords.setVisibility(mReminderAdapter.alReminders.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("refreshView", e.toString());
        }
    }

    /**
     * Copies every column of the current row into a ContentValues, then adds display keys from the
     * record the row refers to. For example, a row with TYPE "T" and PID 5 opens to-do 5 and takes
     * DESCRIPTION from TASK_NAME and MEMO from TASK_NOTE. Returns null only if the copy itself
     * fails.
     */
    public ContentValues getResultDataForItem(Cursor dr) {
        try {
            // Lazy creation means the helpers exist only once the first row is converted.
            if (mScribbles == null) {
                mScribbles = new Scribbles(context, Db, "S");
                mToDo = new ToDo(context, Db);
                mProjectScheduleReminders = new ProjectScheduleReminders(context, Db);
                mProjectSchedule = new ProjectSchedule(context, Db);
                mMilestoneReminders = new MilestoneReminders(context, Db);
                mMilestoneItems = new MilestoneItems(context, Db);
            }
            int iCount = dr.getCount();
            ContentValues cv = Http.cursorToContentValues(dr);
            // failures while filling in item details are reported but the row is still returned
            try {
                // A missing PID makes getAsInteger return null, and unboxing it throws into the
                // inner catch, so the row is returned without details.
                int iPid = cv.getAsInteger("PID");
                // Defaults are set before the switch so that types which never set these keys
                // still carry them.
                cv.put("TASK_TYPE", "");
                cv.put("MSG_TYPE", 0);
                // A TYPE matching no case keeps only the defaults, and a null TYPE throws into the
                // inner catch.
                switch (cv.getAsString("TYPE")) {
                    case "S":
                        mScribbles.openScribble(iPid);
                        cv.put("CONTACT_URI", "");
                        // The scribble's DESCRIPTION becomes the category and its TITLE becomes
                        // the shown description.
                        cv.put("CATG", mScribbles.record().getAsString("DESCRIPTION"));
                        cv.put("DESCRIPTION", mScribbles.record().getAsString("TITLE"));
                        cv.put("MEMO", mScribbles.record().getAsString("MEMO"));
                        cv.put("TASK_TIME", "");
                        cv.put("TASK_TYPE", "");
                        cv.put("ASSET_ID", 0);
                        cv.put("START_DATE", "");
                        break;
                    case "T":
                        mToDo.openToDo(iPid);
                        cv.put("CONTACT_URI", mToDo.record().getAsString("CONTACT_URI"));
                        cv.put("CATG", mToDo.record().getAsString("DESCRIPTION"));
                        cv.put("DESCRIPTION", mToDo.record().getAsString("TASK_NAME"));
                        cv.put("MEMO", mToDo.record().getAsString("TASK_NOTE"));
                        cv.put("TASK_TIME", mToDo.record().getAsString("TASK_TIME"));
                        cv.put("TASK_TYPE", mToDo.record().getAsString("TASK_TYPE"));
                        cv.put("ASSET_ID", mToDo.record().getAsInteger("ASSET_ID"));
                        cv.put("MSG_TYPE", mToDo.record().getAsInteger("MSG_TYPE"));
                        cv.put("START_DATE", "");
                        break;
                    case "P":
                        mProjectScheduleReminders.open(iPid);
                        // Two lookups are needed here: the reminder record gives SID, and the
                        // schedule record opened with it gives the name, description and start
                        // date.
                        mProjectSchedule.open(mProjectScheduleReminders.record.SID);
                        cv.put("CONTACT_URI", "");
                        cv.put("CATG", "");
                        cv.put("DESCRIPTION", mProjectSchedule.record.EVENT_NAME);
                        cv.put("MEMO", mProjectSchedule.record.DESCRIPTION);
                        cv.put("TASK_TIME", "");
                        cv.put("TASK_TYPE", "");
                        cv.put("ASSET_ID", 0);
                        cv.put("START_DATE", mProjectSchedule.record.START_DATE);
                        break;
                    case "M":
                        mMilestoneReminders.open(iPid);
                        // As with "P", the reminder record only supplies IID, and the milestone
                        // item supplies the shown fields.
                        mMilestoneItems.open(mMilestoneReminders.record.IID);
                        cv.put("CONTACT_URI", "");
                        cv.put("CATG", "");
                        cv.put("DESCRIPTION", mMilestoneItems.record.ITEM_NAME);
                        cv.put("MEMO", mMilestoneItems.record.DESCRIPTION);
                        cv.put("TASK_TIME", "");
                        cv.put("TASK_TYPE", "");
                        cv.put("ASSET_ID", 0);
                        cv.put("START_DATE", mMilestoneItems.record.START_DATE);
                        break;
                    case "C":
                        Table_MedicinePrescription.MedicationInfo medicationInfo = Table_MedicinePrescription.getInfo(Db, iPid);
                        cv.put("CONTACT_URI", medicationInfo.numberName);
                        // The category is the localized medicine-schedule label, a space, and the
                        // prescription's sizeStr.
                        cv.put("CATG", Lang.getString(context, R.string.label_module_medicine_schedule) + " " + medicationInfo.sizeStr);
                        cv.put("DESCRIPTION", medicationInfo.numberName);
                        cv.put("MEMO", medicationInfo.nameStr);
                        cv.put("TASK_TIME", medicationInfo.dateStr);
                        cv.put("TASK_TYPE", "");
                        cv.put("ASSET_ID", 0);
                        cv.put("START_DATE", medicationInfo.dateStr);
                        cv.put("MEDICATION_ID", medicationInfo.PATTERN_ID);
                        break;
                    case "F":
                        // If no festival row matches, none of the display keys below are set and
                        // only the defaults remain.
                        Cursor cFs = Db.rawQuery("SELECT * FROM festivals WHERE id=" + iPid, null);
                        try {
                            if (cFs != null) {
                                if (cFs.getCount() > 0) {
                                    if (cFs.moveToFirst()) {
                                        cv.put("CONTACT_URI", "");
                                        cv.put("CATG", "");
                                        // The shown description joins the event title and the
                                        // place name with " - ".
                                        cv.put("DESCRIPTION", cFs.getString(cFs.getColumnIndex("event_title")) + " - " + cFs.getString(cFs.getColumnIndex("place_name")));
                                        cv.put("MEMO", cFs.getString(cFs.getColumnIndex("event_details")));
                                        // TASK_TIME and START_DATE are both the event_from value,
                                        // a space, and event_time_from.
                                        cv.put("TASK_TIME", cFs.getString(cFs.getColumnIndex("event_from")) + " " + cFs.getString(cFs.getColumnIndex("event_time_from")));
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", cFs.getString(cFs.getColumnIndex("event_from")) + " " + cFs.getString(cFs.getColumnIndex("event_time_from")));
                                    }
                                }
                            }
                        } finally {
                            if (cFs != null) {
                                cFs.close();
                            }
                        }
                        break;
                    case "G":
                        // Contact events also copy msg_type, template_id and the contact's name
                        // and number as extra keys.
                        Cursor cCs = Db.rawQuery("SELECT * FROM contact_events WHERE id=" + iPid, null);
                        try {
                            if (cCs != null) {
                                if (cCs.getCount() > 0) {
                                    if (cCs.moveToFirst()) {
                                        cv.put("CONTACT_URI", "");
                                        cv.put("CATG", "");
                                        cv.put("DESCRIPTION", cCs.getString(cCs.getColumnIndex("contact_name")) + " - " + cCs.getString(cCs.getColumnIndex("contact_number")));
                                        cv.put("MEMO", cCs.getString(cCs.getColumnIndex("event_name")));
                                        cv.put("TASK_TIME", cCs.getString(cCs.getColumnIndex("event_date")));
                                        cv.put("TASK_TYPE", "");
                                        cv.put("ASSET_ID", 0);
                                        cv.put("START_DATE", cCs.getString(cCs.getColumnIndex("event_date")));

                                        cv.put("MSG_TYPE", cCs.getInt(cCs.getColumnIndex("msg_type")));
                                        cv.put("template_id", cCs.getInt(cCs.getColumnIndex("template_id")));
                                        cv.put("contact_name", cCs.getString(cCs.getColumnIndex("contact_name")));
                                        cv.put("contact_number", cCs.getString(cCs.getColumnIndex("contact_number")));
                                    }
                                }
                            }
                        } finally {
                            if (cCs != null) {
                                cCs.close();
                            }
                        }
                        break;
                }
                // A to-do record can leave MSG_TYPE null, and TextUtils.isEmpty treats null as
                // empty, so the key is reset to 0.
                if (TextUtils.isEmpty(cv.getAsString("MSG_TYPE"))) {
                    cv.put("MSG_TYPE", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The index is 1-based, so the third row of a 10-row cursor gets CURSOR_COUNT 10 and
            // CURSOR_INDEX 3.
            cv.put("CURSOR_COUNT", iCount);
            cv.put("CURSOR_INDEX", dr.getPosition() + 1);
            return cv;
        } catch (Exception e) {
            Log.e("refreshView", e.toString());
        }
        // Reached only when the outer try fails, and refreshView then skips the row.
        return null;
    }

    /**
     * Returns null if the query fails, and refreshView treats that as no rows.
     */
    public Cursor getResultCursor(String sWhereValue, String sWhereOperator, String sWhereLowerBound) {
        try {
            return Db.rawQuery(getResultSQL(sWhereValue, sWhereOperator, sWhereLowerBound), null);
        } catch (Exception e) {
            Log.e("refreshView", e.toString());
        }
        return null;
    }

    public void initView(boolean bYearly) {
        try {
            // If this cast fails, the adapter is never created and the error is only logged.
            mFilters = (Filters_Reminders) mFragment.mListener.getFilter();
            mReminderAdapter = new ReminderAdapter(this);
            // initialize runs only after the adapter has been constructed with this view as its
            // owner.
            mReminderAdapter.initialize();
        } catch (Exception e) {
            Log.e(".initView", e.toString());
        }
    }

    /**
     * sWhereValue empty means no date condition. Otherwise value v, operator "<=" and lower bound f give
     * DATE(R.REMIND_ON) <= 'v' AND DATE(R.REMIND_ON) > 'f'. Returns "" on failure.
     */
    public String getResultSQL(String sWhereValue, String sWhereOperator, String sWhereLowerBound) {
        String sRet = "";
        try {
            // The default limits results to reminders that are switched on and have not fired yet.
            String sWhere = " AND R.REMINDER='T' AND R.REMINDED='F' ";

            String sSearch = " ";

            String sSortField = "REMIND_ON";
            // Reminder and PLST modes list the soonest first, while plan and timer modes list the
            // latest first. Plan mode replaces this order below.
            String sSort = " ORDER BY " + sSortField + " " + (mMode == _MODE_REMINDER || mMode == _MODE_PLST ? "ASC" : "DESC");
            switch (mMode) {
                case _MODE_PLAN:
                    // Filter values "A" and "" both mean every frequency, and "A" is also used
                    // when there are no filters or no stored key.
                    String sPlanRfrq = mFilters == null ? "A" : mFilters.mFilterData.getString("REMINDER_PLAN_ID", "A");
                    // A plan row is kept if it has not fired yet, or if it recurs and its
                    // REMIND_ON falls in the same period, for its frequency, as the date string
                    // DateUtils.getDateStr() returns. For example, with filter "M" a reminder that
                    // has already fired still shows when its month and year equal that date's. A
                    // filter value not listed adds no OR branch, and rows are limited to to-dos
                    // whose TASK_TYPE is PLAN.
                    sSearch = " AND R.TYPE='T'  AND (R.REMINDED='F' "
                            + (sPlanRfrq.equals("") || sPlanRfrq.equals("A") ?
                            " OR (CASE R.RFRQ WHEN 'D' THEN DATE(R.REMIND_ON)='" + DateUtils.getDateStr()
                                    + "' WHEN 'W' THEN STRFTIME('%W-%Y', R.REMIND_ON)=STRFTIME('%W-%Y', '" + DateUtils.getDateStr()
                                    + "') WHEN 'M' THEN STRFTIME('%m-%Y', R.REMIND_ON)=STRFTIME('%m-%Y', '" + DateUtils.getDateStr()
                                    + "') WHEN 'Y' THEN STRFTIME('%Y', R.REMIND_ON)=STRFTIME('%Y', '" + DateUtils.getDateStr()
                                    + "') END) " :
                            sPlanRfrq.equals("D") ? " OR DATE(R.REMIND_ON)='" + DateUtils.getDateStr() + "' " :
                                    sPlanRfrq.equals("W") ? " OR STRFTIME('%W-%Y', R.REMIND_ON)=STRFTIME('%W-%Y', '" + DateUtils.getDateStr() + "') " :
                                            sPlanRfrq.equals("M") ? " OR STRFTIME('%m-%Y', R.REMIND_ON)=STRFTIME('%m-%Y', '" + DateUtils.getDateStr() + "') " :
                                                    sPlanRfrq.equals("Y") ? " OR STRFTIME('%Y', R.REMIND_ON)=STRFTIME('%Y', '" + DateUtils.getDateStr() + "') " :
                                                            ""
                    ) +
                            "" +
                            ")" +
                            " " +
                            " AND R.PID IN (SELECT ID FROM todo_list WHERE TASK_TYPE='PLAN') ";

                    sSearch += mFilters == null ? "" : mFilters.getPlanFilter();
                    sSearch += mFilters == null ? "" : mFilters.getPlanCatgFilter();//category

                    // Rows are grouped daily, weekly, monthly, then yearly, with the latest first
                    // inside each group. The CASE yields NULL for other RFRQ values, and SQLite
                    // sorts those first in ascending order.
                    sSort = " ORDER BY (CASE R.RFRQ WHEN 'D' THEN 1 WHEN 'W' THEN 2 WHEN 'M' THEN 3 WHEN 'Y' THEN 4 END) ASC,REMIND_ON DESC";
                    // Clearing sWhere drops the REMINDER='T' condition for plans, because the
                    // REMINDED test already sits inside the OR above.
                    sWhere = "";

                    break;
                case _MODE_PLST:
                    // PLST mode ignores the REMINDER flag but still hides reminders that have
                    // already fired.
                    sWhere = " AND R.REMINDED='F' AND R.TYPE='T' AND R.PID IN (SELECT ID FROM todo_list WHERE TASK_TYPE='PLST') ";
                    break;
                case _MODE_TIMR:
                    // Timer mode has no REMINDED condition, so reminders that have already fired
                    // are listed too.
                    sWhere = " AND R.TYPE='T' AND R.PID IN (SELECT ID FROM todo_list WHERE TASK_TYPE='TIMR') ";
                    break;
                default:
                    // Reminder mode swaps the blank search for the filter's status clause, or
                    // nothing when there are no filters.
                    sSearch = mFilters == null ? "" : mFilters.getStatusFilter();
                    break;
            }
            //DATE CONDITION
            String sWhereDateCond = "";
            if (!TextUtils.isEmpty(sWhereValue)) {
                // The operator and value are inserted as given, and a lower bound is added only
                // when one is supplied.
                String sWhereDate = " AND DATE(R.REMIND_ON) " + sWhereOperator + " '" + sWhereValue + "' ";
                String sWhereDateGT = TextUtils.isEmpty(sWhereLowerBound) ? "" : " AND DATE(R.REMIND_ON)>'" + sWhereLowerBound + "' ";
                sWhereDateCond = sWhereDate + sWhereDateGT;
            }
            // The LEFT JOIN leaves QID null for reminders with no queue entry, and a reminder with
            // several queue rows appears once per row. BMORE and TASK_TYPE are fixed placeholders,
            // and getResultDataForItem overwrites TASK_TYPE.
            String sSql = "SELECT " +
                    "R.ID,R.TYPE,R.PID,R.REMIND_ON," +
                    "RQ.ID QID," +
                    "'F' BMORE," +
                    "R.VOICE_ENABLED," +
                    "R.POPUP_ENABLED," +
                    "R.REMINDER," +
                    "R.REMINDED," +
                    "R.RFRQ," +
                    "R.SNOOZE_TOTAL," +
                    "'' TASK_TYPE," +
                    "R.POPUP_ENABLED " +
                    "FROM " +
                    "reminders R " +
                    "LEFT JOIN reminder_q RQ ON RQ.REMINDER_ID=R.ID " +
                    "LEFT JOIN todo_list T ON T.ID=R.PID AND R.TYPE='T' " +
                    "WHERE R.ID>0 " +
                    sWhere +
                    sSearch +
                    sWhereDateCond +
                    sSort;

            // If an exception occurs above, this assignment is skipped and "" is returned.
            sRet = sSql;
        } catch (Exception e) {
            Log.e("refreshView", e.toString());
        }
        return sRet;
    }


    /**
     * Does nothing in the base class; the subclasses override it to reload the list.
     */
    public void show()
    {
    }
}
