/*
 * Builds and queries a per-day table of cycle rows, each holding a date, the cycle length, a day
 * counter and a status label. CycleDays loads rows into the shared `record` and `recordsList`,
 * saves them by insert or update, and deletes by ID, optionally after a confirmation dialog.
 * processAllCycleDates clears the table and rebuilds it from a list of period records on a
 * background task. processOneCycleDates then writes one row per day, with getProgressStr choosing
 * each label. getByDate and isValid search `recordsList`, so openAll must run first to fill it in
 * date order.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class CycleDays {
    private final String TAG = this.getClass().toString();

    /**
     * These labels start as English defaults and are public static, so every instance shares them;
     * each constructor call overwrites all seven with localized text from Lang.
     */
    public static String PROGRESS_NODATA = "no data";
    public static String PROGRESS_START = "Cycle Start";
    public static String PROGRESS_FLOW = "Flow";

    public static String PROGRESS_SAFE = "Safe";
    public static String PROGRESS_MAYBE = "Safe, May be";
    public static String PROGRESS_FERTILE = "Fertile";

    public static String PROGRESS_NEXT = "Next Cycle";

    /**
     * Set true while processAllCycleDates rebuilds the table and reset in onPostExecute;
     * afterRefresh, if set, runs after every rebuild, after the caller's own runAfter.
     */
    public static boolean isRefreshing = false;
    public static Runnable afterRefresh = null;

    /**
     * Besides storing the context and database, this replaces the static labels, so Records built
     * afterwards default to the localized "no data" text.
     */
    public CycleDays(Context ctx, SQLiteDatabase db) {
        PROGRESS_NODATA = Lang.getString(ctx, R.string.label_cycle_progress_nodata);

        PROGRESS_START = Lang.getString(ctx, R.string.label_cycle_progress_start);
        PROGRESS_FLOW = Lang.getString(ctx, R.string.label_cycle_progress_flow);

        PROGRESS_SAFE = Lang.getString(ctx, R.string.label_cycle_progress_safe);
        PROGRESS_MAYBE = Lang.getString(ctx, R.string.label_cycle_progress_maybe);
        PROGRESS_FERTILE = Lang.getString(ctx, R.string.label_cycle_progress_fertile);

        PROGRESS_NEXT = Lang.getString(ctx, R.string.label_cycle_progress_next);

        this.context = ctx;
        this.Db = db;

        tableName = DatabaseMM.TBL_CYCLE_DAYS;
        keyField = "ID";
    }
    private Context context;
    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;

    /**
     * PROGRESS_STR takes the static label's value at construction, so a Record made before any
     * CycleDays exists keeps the English default.
     */
    public static class Record {
        public int      ID                = 0;
        public Date CYCLE_DATE = null;
        public int      PERIOD            = 28;
        public int      PROGRESS = 0;
        public String PROGRESS_STR = PROGRESS_NODATA;

        public CycleDays.Record clear() {
            this.ID = 0;
            this.CYCLE_DATE = null;
            this.PERIOD = 28;
            this.PROGRESS = 0;
            this.PROGRESS_STR = PROGRESS_NODATA;

            return this;
        }

        /**
         * Reads the five columns by name from the cursor's current row; the cursor must already be
         * positioned. CYCLE_DATE is parsed from text by DateUtils.getDate.
         */
        public void set(Cursor cur) {
            this.ID = cur.getInt(cur.getColumnIndex("ID"));
            this.CYCLE_DATE = DateUtils.getDate(cur.getString(cur.getColumnIndex("CYCLE_DATE")));
            this.PERIOD = cur.getInt(cur.getColumnIndex("PERIOD"));
            this.PROGRESS = cur.getInt(cur.getColumnIndex("PROGRESS"));
            this.PROGRESS_STR = cur.getString(cur.getColumnIndex("PROGRESS_STR"));

        }

        /**
         * Field-by-field copy; the Date object is shared with the source, not duplicated.
         */
        public static Record from(Record source) {
            Record copy = new Record();
            copy.ID = source.ID;
            copy.CYCLE_DATE = source.CYCLE_DATE;
            copy.PERIOD = source.PERIOD;
            copy.PROGRESS = source.PROGRESS;
            copy.PROGRESS_STR = source.PROGRESS_STR;
            return copy;
        }

        public static Record from(Cursor cur) {
            Record record = new Record();
            record.set(cur);
            return record;
        }
    }

    public final Record record = new Record();

    public String getSQLString() {
        return "" +
                "SELECT " +
                "ID,CYCLE_DATE,PERIOD,PROGRESS,PROGRESS_STR " +
                "FROM " + this.tableName + " ";
    }

    public final ArrayList<Record> recordsList = new ArrayList<>();

    /**
     * Clears `record` and `recordsList` first, so on any failure both stay empty and false is
     * returned. On success the list holds the same object as `record`, so later edits to `record`
     * also show in the list. Only the first matching row is read.
     */
    public boolean open(int ID) {
        Cursor cur = null;
        try {
            this.recordsList.clear();
            this.record.clear();
            String sql = getSQLString() + " WHERE " + keyField + "=? GROUP BY ID ";
            cur = this.Db.rawQuery(sql, new String[] { String.valueOf(ID) });
            if (cur == null) return false;
            if (cur.getCount() <= 0) return false;
            if (!cur.moveToFirst()) return false;

            this.record.set(cur);

            this.recordsList.add(this.record);
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Matches on the stored date text, so it finds a row only when DateUtils.getDateStr yields
     * exactly the string the row was saved with.
     */
    public boolean open(Date cycleDate) {
        Cursor cur = null;
        try {
            this.recordsList.clear();
            this.record.clear();
            String sql = getSQLString() + " WHERE CYCLE_DATE=? GROUP BY ID ";
            cur = this.Db.rawQuery(sql, new String[] { DateUtils.getDateStr(cycleDate) });
            if (cur == null) return false;
            if (cur.getCount() <= 0) return false;
            if (!cur.moveToFirst()) return false;

            this.record.set(cur);

            this.recordsList.add(this.record);
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Ordering by CYCLE_DATE is what getByDate's binary search relies on. An empty table still
     * returns true with an empty list; each row becomes a new Record, unlike open.
     */
    public boolean openAll() {
        Cursor cur = null;
        try {
            this.recordsList.clear();
            this.record.clear();
            String sql = getSQLString() + " GROUP BY ID ORDER BY CYCLE_DATE";
            cur = this.Db.rawQuery(sql, null);
            if (cur == null) return false;

            while (cur.moveToNext()) {
                this.recordsList.add(Record.from(cur));
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG + ".openAll", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception ignored) {}
        }
    }

    public int save() {
        try {
            return this.save(this.record);
        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
            return 0;
        }
    }

    /**
     * Chooses the write by ID: a positive ID updates that row, and zero or less inserts a new row.
     * The insert's returned row id is stored back into rec. SQLiteDatabase.insert returns -1 on
     * failure, so rec.ID then becomes -1. Exceptions return 0.
     */
    public int save(Record rec) {
        try {
            ContentValues val = new ContentValues();
            val.put("CYCLE_DATE", DateUtils.getDateStr(rec.CYCLE_DATE));
            val.put("PERIOD",     rec.PERIOD);
            val.put("PROGRESS",   rec.PROGRESS);
            val.put("PROGRESS_STR",   rec.PROGRESS_STR);

            if (rec.ID > 0) {
                String whereCond = keyField + "=?";
                String [] whereParams = { String.valueOf(rec.ID) };
                this.Db.update(this.tableName, val, whereCond, whereParams);

            } else {
                rec.ID = (int)this.Db.insert(this.tableName, keyField, val);
            }

            return rec.ID;
        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
            return 0;
        }
    }

    /**
     * Overwrites only the ID of the shared `record` before deleting, so other fields of `record`
     * keep their earlier values.
     */
    public boolean delete(int ID, boolean confirm, final Runnable runnable) {
        this.record.ID = ID;
        return this.delete(confirm, runnable);
    }

    public boolean delete(boolean confirm, final Runnable runnable) {
        try {
            // With confirm set, true is returned as soon as the dialog is shown, before anything
            // is deleted. The row is removed, and runnable runs, only if the user presses Yes; No
            // does nothing.
            if (confirm) {
                new AlertDialog.Builder(this.context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(this.context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                if (CycleDays.this.delete()) {
                                    if (runnable != null) runnable.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            } else {
                if (this.delete()) {
                    if (runnable != null) runnable.run();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
        }
        return false;
    }
    /**
     * Deletes by the ID in `record`. It returns true even when no row had that ID, because the
     * count from Db.delete is ignored.
     */
    public boolean delete() {
        try {
            String whereCond = keyField + "=?";
            String [] whereParams = { String.valueOf(this.record.ID) };
            this.Db.delete(this.tableName, whereCond, whereParams);

            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    public boolean hasTransactions(Date cycleDate) {
        boolean hasTrans = false;
        try {
            MyLogs myLogs = new MyLogs(this.context, this.Db);
            ToDo toDo = new ToDo(this.context, this.Db);

            hasTrans = (
                myLogs.openAll(" WHERE DATE(T.TRN_DATE)='" + DateUtils.getDateStr(cycleDate) + "' AND T.PID=0 ")
                || toDo.openAllEx(" WHERE DATE(T.TASK_TIME)='" + DateUtils.getDateStr(cycleDate) + "' ")
            );

            return hasTrans;
        } catch (Exception e) {
            Log.e(TAG + ".hasTransactions", e.toString());
            return hasTrans;
        }
    }

    /**
     * Exact, case-sensitive comparison with the stored label, so a label saved under one language
     * will not match the same status text in another.
     */
    public boolean isValid(Date cycleDate, String progressStr) {
        try {
            Record rec = this.getByDate(cycleDate);
            return (rec != null) && progressStr.equals(rec.PROGRESS_STR);
        } catch (Exception e) {
            Log.e(TAG + ".isValid", e.toString());
            return false;
        }
    }

    /**
     * Needs `recordsList` sorted by CYCLE_DATE, as openAll leaves it. Dates are compared to the
     * millisecond, so only an exact Date match is found. A null date in the list throws inside the
     * comparator, and that case is logged and returns null.
     */
    public Record getByDate(Date cycleDate) {
        try {
            if (this.recordsList == null || this.recordsList.size() == 0) return null;

            Record rec = new Record();
            rec.CYCLE_DATE = cycleDate;

            int pos = Collections.binarySearch(this.recordsList, rec, new Comparator<Record>() {
                @Override
                public int compare(Record a, Record b) {
                    return a.CYCLE_DATE.compareTo(b.CYCLE_DATE);
                }
            });

            rec = pos >= 0 ? this.recordsList.get(pos) : null;
            return rec;
        } catch (Exception e) {
            Log.e(TAG + ".getByDate", e.toString());
            return null;
        }
    }

    public void processAllCycleDates(final ArrayList<Periods.Record> alCycles, final Runnable runAfter) {
        try {
            // shutdown only stops new submissions; the single queued task still runs to
            // completion, and the executor thread ends afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    isRefreshing = true;

                    // onPreExecute runs on the UI thread before doInBackground. An empty where
                    // clause deletes every row, so the table is empty even if the rebuild below
                    // fails or has no cycles.
                    CycleDays.this.Db.delete(DatabaseMM.TBL_CYCLE_DAYS, "", null);

                    Periods.init(CycleDays.this.context);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // With no cycles the table stays empty; onPostExecute still resets the flag
                    // and runs both callbacks.
                    if (alCycles.size() == 0) return null;
                    try {
                        Periods periods = new Periods(CycleDays.this.context, CycleDays.this.Db);
                        for (int i = 0; i < alCycles.size(); i++) {
                            Date flowStart     = alCycles.get(i).FLOW_START;
                            // The list is treated as ordered by FLOW_START: each cycle ends the
                            // day before the next one starts. The last cycle has no successor, so
                            // its end comes from Periods.getNextCycleDate instead.
                            Date nextFlowStart = (i == alCycles.size() - 1) ? null : alCycles.get(i + 1).FLOW_START;
                            Date flowEnd       = alCycles.get(i).FLOW_END;
                            int cycleDurn = CycleDays.this.processOneCycleDates(flowStart, nextFlowStart, flowEnd);
                            // Only completed cycles get their measured length written back; the
                            // last cycle's length is projected, so its period record is not saved.
                            if (i < alCycles.size() - 1) {
                                alCycles.get(i).CYCLE_DURN = cycleDurn;
                                periods.save(alCycles.get(i), false);
                            }
                        }

                        // Adds one marker row at the projected next cycle start, labelled
                        // PROGRESS_NEXT, with PERIOD and PROGRESS both 0.
                        Date lastCycleDate = alCycles.get(alCycles.size() - 1).FLOW_START;
                        Date nextCycleDate = Periods.getNextCycleDate(lastCycleDate);
                        Record rec = new Record();
                        rec.ID = 0;
                        rec.CYCLE_DATE = nextCycleDate;
                        rec.PERIOD = 0;
                        rec.PROGRESS = 0;
                        rec.PROGRESS_STR = PROGRESS_NEXT;

                        CycleDays.this.save(rec);
                    } catch (Exception e) {
                        Log.e("doInBackground", e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Runs on the UI thread after doInBackground returns, even if the rebuild
                    // threw, because exceptions there are caught and logged.
                    isRefreshing = false;

                    try { if (runAfter != null) runAfter.run(); } catch (Exception e) { Log.e("onPostExecute", e.toString()); }
                    try { if (CycleDays.afterRefresh != null) CycleDays.afterRefresh.run(); } catch (Exception e) { Log.e("onPostExecute", e.toString()); }
                }
            }.executeOnExecutor(executor);
            executor.shutdown();
        } catch (Exception e) {
            Log.e("processAllCycleDates", e.toString());
        }
    }

    // Walks back from the day before the next cycle to the flow start, saving one record per day
    private int processOneCycleDates(Date flowStart, Date nextFlowStart, Date flowEnd) {
        // Returned unchanged if date handling throws before the length is computed.
        int cycleDURN = Periods.CYCLE_DAYS;
        try {
            Date currDate = nextFlowStart == null ? Periods.getNextCycleDate(flowStart) : nextFlowStart;
            // Steps back one day, so the cycle's last day is the day before the next start. If
            // nextFlowStart is day 28 counted from flowStart at day 0, currDate becomes day 27. If
            // diffInDays then gives 27, cycleDURN is 28.
            currDate = DateUtils.addDateTime(currDate, -1, "D");
            cycleDURN = (int)DateUtils.diffInDays(currDate, flowStart) + 1;
            // The walk runs backwards, so dayNo counts days back from the cycle end, starting at
            // 1, while progress counts down from cycleDURN. In the 28-day case, day 27 gets dayNo
            // 1 and PROGRESS 28, and flowStart gets dayNo 28 and PROGRESS 1. PROGRESS is therefore
            // the 1-based day within the cycle.
            int progress = cycleDURN;
            int dayNo = 1;
            // Includes flowStart itself. Every row has ID 0, so each save inserts a new row.
            while (!currDate.before(flowStart)) {
                Record rec = new Record();
                rec.ID = 0;
                rec.CYCLE_DATE = currDate;
                rec.PERIOD = cycleDURN;
                rec.PROGRESS = progress;
                rec.PROGRESS_STR = getProgressStr(dayNo, currDate, flowStart, flowEnd);

                this.save(rec);

                currDate = DateUtils.addDateTime(currDate, -1, "D");
                dayNo++;
                progress--;
            }
        } catch (Exception e) {
            Log.e("processOneCycleDates", e.toString());
        }
        return cycleDURN;
    }

    /**
     * Checks run in order and the first match wins: the start day, then any day up to flowEnd,
     * then fertile and maybe windows, then safe. dayNo is counted back from the cycle end, so the
     * Periods thresholds measure distance from the next cycle. A null flowEnd makes after throw,
     * and that day gets PROGRESS_NODATA.
     */
    private static String getProgressStr(int dayNo, Date currDate, Date flowStart, Date flowEnd) {
        try {
            if (currDate.equals(flowStart)) return PROGRESS_START;
            if (!currDate.after(flowEnd)) return PROGRESS_FLOW;
            if (dayNo >= Periods.FERTILE_DAYS && dayNo <= Periods.FERTILE_DAYS_FACT) return PROGRESS_FERTILE;
            if (dayNo > Periods.FERTILE_DAYS_FACT && dayNo <= Periods.FERTILE_MAYBE_DAYS_PRE) return PROGRESS_MAYBE;
            if (dayNo >= Periods.FERTILE_MAYBE_DAYS_POST && dayNo < Periods.FERTILE_DAYS) return PROGRESS_MAYBE;
            if (dayNo > Periods.FERTILE_MAYBE_DAYS_PRE) return PROGRESS_SAFE;
            // PROGRESS_NODATA is reached only when none of the earlier ranges covers dayNo.
            if (dayNo < Periods.FERTILE_MAYBE_DAYS_POST) return PROGRESS_SAFE;
            return PROGRESS_NODATA;
        } catch (Exception e) {
            Log.e("getProgressStr", e.toString());
            return PROGRESS_NODATA;
        }
    }
}
