package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Periods {

    // Mutable statics: init overwrites CYCLE_DAYS and FLOW_DAYS for the whole process. The date
    // helpers read the current values.
    public static int CYCLE_DAYS = 28;
    public static int FLOW_DAYS = 4;
    public static int FERTILE_DAYS = 14;
    public static int FERTILE_DAYS_FACT = 16;
    public static int FERTILE_MAYBE_DAYS_PRE = 21;
    public static int FERTILE_MAYBE_DAYS_POST = 10;

    public static int CYCLE_DAYS_MAX = 40;      // Max days btw 2 cycles before the default duration is used
    public static int CYCLE_DAYS_MIN = 22;      // Min days btw 2 cycles to allow a new cycle
    public static int FLOW_DAYS_MAX = 12;       // Max days after a cycle start to accept an end of flow

    // FLOW_DURN is inclusive: a flow from the 1st to the 8th gives 8 and is listed. Only cycles
    // with a duration, or with a manually set flow end, are checked. Both parameters are inclusive
    // date bounds.
    public static final String SQL_ABNORMAL_FLOWS =
            "SELECT ID,FLOW_START,FLOW_END,FLOW_END_AUTO,CYCLE_DURN,JULIANDAY(FLOW_END)-JULIANDAY(FLOW_START)+1 FLOW_DURN FROM " + DatabaseMM.TBL_CYCLES + " " +
                    "WHERE (CYCLE_DURN>0 OR FLOW_END_AUTO='F') AND FLOW_DURN>7 AND (DATE(FLOW_START) BETWEEN ? AND ? ) " +
                    "ORDER BY FLOW_START DESC";
    // The 21 and 40 limits are literals, so they don't follow CYCLE_DAYS_MIN or CYCLE_DAYS_MAX.
    // CYCLE_DURN>0 leaves out cycles with no next cycle, since their duration is calculated as 0.
    public static final String SQL_ABNORMAL_PERIODS =
            "SELECT ID,FLOW_START,FLOW_END,FLOW_END_AUTO,CYCLE_DURN,JULIANDAY(FLOW_END)-JULIANDAY(FLOW_START)+1 FLOW_DURN FROM " + DatabaseMM.TBL_CYCLES + " " +
                    "WHERE CYCLE_DURN>0 AND (CYCLE_DURN<21 OR CYCLE_DURN>40) AND " +
                    "(DATE(FLOW_START) BETWEEN ? AND ? )" +
                    "ORDER BY FLOW_START DESC";
    // For MENS rows the name comes from the sub-type row under that parent. Other types use their
    // own type name.
    public static final String SQL_ABNORMAL_EVENTS =
            "SELECT ML.ID, ML.TRN_DATE, ML.TRN_DESC, ML.ENTRY_TIME,ML.LAST_TIME,ML.LAST_VIEW,CASE ML.TRN_TYPE WHEN 'MENS' THEN TT.TRN_NAME ELSE T.TRN_NAME END TRN_NAME " +
                    "FROM transactions ML " +
                    "LEFT JOIN mylog_types T ON (T.TRN_TYPE=ML.TRN_TYPE) " +
                    "LEFT JOIN mylog_types TT ON (TT.TRN_PARENT=ML.TRN_TYPE AND TT.TRN_TYPE=ML.SUB_TRN_TYPE) " +
                    "WHERE ML.TRN_TYPE IN ('MENS','HLTD') AND ML.PTYPE='MEMB' AND ML.PID=0 AND (DATE(ML.TRN_DATE) BETWEEN ? AND ? ) " +
                    "ORDER BY ML.TRN_DATE DESC";

    private final String TAG = getClass().toString();
    private Context context;
    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;

    // Replaces the static defaults shared by every instance and by the static date helpers. Any
    // failure keeps the current values. The flow length is read from the "CYCLE_FLOW" key.
    public static void init(Context context) {
        try {
            CYCLE_DAYS = Pref.init(context).getInt("CYCLE_DAYS", CYCLE_DAYS);
            FLOW_DAYS = Pref.init(context).getInt("CYCLE_FLOW", FLOW_DAYS);
        } catch (Exception ex) { }
    }

    //region Data Access Methods

    final public Record record = new Record();
    final public ArrayList<Record> recordsList = new ArrayList<>();

    //region Public Operations

    //region Constructors

    /**
     * Handle operations for cycles
     * @param context - Activity context
     * @param Db - SQLiteDatabase
     */
    public Periods(Context context, SQLiteDatabase Db) {
        this.context = context;
        this.Db = Db;
        this.tableName = DatabaseMM.TBL_CYCLES;
        this.keyField = "ID";
    }

    // Every open* method depends on these five columns for Record.set.
    public String getSQLString() {
        return "SELECT ID,FLOW_START,FLOW_END,FLOW_END_AUTO,CYCLE_DURN FROM " + tableName + " ";
    }

    /**
     * Open a cycle with given id.
     * @param _id - Cycle id
     * @return True if found else False
     */
    public boolean open(int _id) {
        try {
            recordsList.clear();
            record.clear();
            Cursor rs = Db.rawQuery(getSQLString() + " WHERE ID=? GROUP BY ID ",
                    new String[] {String.valueOf(_id)});
            if (rs != null) {
                try {
                    if (rs.getCount() > 0 && rs.moveToFirst()) {
                        record.set(rs);
                        // The list holds the same object as record, not a copy, so the next open
                        // or clear on this instance changes what the list holds.
                        recordsList.add(record);
                        return true;
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        }
    }

    /**
     * Open a cycle for the give date
     * @param _pdate - Date for the cycle
     * @return True if found else False
     */
    public boolean open(Date _pdate) {
        try {
            recordsList.clear();
            record.clear();
            // Dates are stored and compared as getDateStr strings. The <, > and = lookups here and
            // in the other opens depend on that format sorting in date order.
            Cursor rs = Db.rawQuery(getSQLString() + " WHERE FLOW_START=? ",
                    new String[] {DateUtils.getDateStr(_pdate)});
            if (rs != null) {
                try {
                    if (rs.getCount() > 0 && rs.moveToFirst()) {
                        record.set(rs);
                        recordsList.add(record);
                        return true;
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        }
    }

    /**
     * Opens the latest cycle in the system.
     * @return True if found else False
     */
    public boolean openLastCycle() {
        try {
            recordsList.clear();
            record.clear();
            Cursor rs = Db.rawQuery(getSQLString() + " GROUP BY ID ORDER BY FLOW_START DESC LIMIT 1", null);
            if (rs != null) {
                try {
                    if (rs.getCount() > 0 && rs.moveToFirst()) {
                        record.set(rs);
                        recordsList.add(record);
                        return true;
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".openLastCycle", ex.toString());
            return false;
        }
    }

    /**
     * Opens the last cycle starting on or before the given date
     * @param _pdate - Date on/before which the cycle is required
     * @return True if found else False
     */
    public boolean openPrevCycle(Date _pdate) {
        try {
            recordsList.clear();
            record.clear();
            Cursor rs = Db.rawQuery(getSQLString() + " WHERE FLOW_START<=? " +
                    "GROUP BY ID ORDER BY FLOW_START DESC LIMIT 1",
                    new String[] {DateUtils.getDateStr(_pdate)});
            if (rs != null) {
                try {
                    if (rs.getCount() > 0 && rs.moveToFirst()) {
                        record.set(rs);
                        recordsList.add(record);
                        return true;
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".openPrevCycle", ex.toString());
            return false;
        }
    }

    /**
     * Get cycle which is open for end of flow.
     * It depends on
     * 1. a previous cycle existing for the date
     * 2. date not being in the future and within allowable days of the cycle start
     * 3. the flow being open ended, when openOnly is set
     * @param _pdate - End of flow date
     * @param openOnly - Accept only cycles with an automatic flow end
     * @return True if a cycle was opened else False
     */
    public boolean openCycleForEOF(Date _pdate, boolean openOnly) {
        try {
            if (openPrevCycle(_pdate)) {
                // _pdate is never before FLOW_START, since openPrevCycle uses <=. An end 12 days
                // after the start passes and 13 fails. When rejected by date or openOnly, the
                // record still holds that previous cycle, so only the return value says whether it
                // applies.
                int dateDiff = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START));
                // Future end dates are refused even inside FLOW_DAYS_MAX.
                if (!_pdate.after(DateUtils.getDate()) && dateDiff <= FLOW_DAYS_MAX) {
                    if (record.FLOW_END_AUTO || !openOnly) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".openCycleForEOF", ex.toString());
            return false;
        }
    }

    /**
     * Opens the cycle nearest to the given date if one starts within 5 days of it,
     * checking both the previous and the next cycle.
     * @param _pdate - New flow date
     * @return True if a nearby cycle was opened
     */
    public boolean openCycleForNew(Date _pdate) {
        try {
            int lastCycle, nextCycle;
            if (openPrevCycle(_pdate)) {
                // Counted inclusively, so a cycle starting on _pdate gives 1 and one 4 days
                // earlier gives 5, the last value still treated as near. When both sides are
                // equally near, the next cycle wins.
                lastCycle = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START)) + 1;
            } else {
                lastCycle = -1;
            }
            if (openNextCycle(_pdate)) {
                nextCycle = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START)) + 1;
            } else {
                nextCycle = -1;
            }
            // Returns false when no cycle exists on either side or both are more than 5 days away.
            // The record is then left on the next cycle or cleared.
            if ((lastCycle == -1 && nextCycle == -1) || (lastCycle > 5 && nextCycle > 5)) {
                // Also reached through the final return when the only existing cycle is more than
                // 5 days away.
                return false;
            } else if ((nextCycle >= 0 && nextCycle <= 5) && (lastCycle == -1 || lastCycle >= nextCycle )){
                // Next cycle in range and no last cycle or last cycle >= next cycle (keep the nearest cycle)
                return true;
            } else if (lastCycle >= 0 && lastCycle <= 5 && (nextCycle == -1 || nextCycle > lastCycle)) {
                // Last cycle in range and no next cycle or next cycle > last cycle (keep the nearest cycle)
                // Reload the previous cycle as openNextCycle replaced the record
                openPrevCycle(_pdate);
                return true;
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".openCycleForEOF", ex.toString());
            return false;
        }
    }

    public static boolean isInRange(Date source, Date target, int daysMax) {
        try {
            // Inclusive day count: the same day gives 1, so daysMax 5 accepts dates up to 4 days
            // apart.
            int dateDiff = (int) Math.abs(DateUtils.diffInDays(source, target)) + 1;
            return (dateDiff <= daysMax);
        } catch (Exception e) {
            Log.e("isInRange", e.toString());
            return false;
        }
    }

    /**
     * Check if a new cycle is allowed for a given date.
     * It depends on
     * 1. Future date not allowed
     * 2. Cycle should be more than minimum days from last cycle or absent
     * 3. Next Cycle should be more than minimum days or absent
     * @param _pdate - Cycle date
     * @return True if allowed or False
     */
    public boolean newCycleAllowed(Date _pdate) {
        try {
            int lastCycle, nextCycle;
            if (openPrevCycle(_pdate)) {
                lastCycle = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START)) + 1;
            } else {
                lastCycle = -1;
            }
            if (openNextCycle(_pdate)) {
                nextCycle = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START)) + 1;
            } else {
                nextCycle = -1;
            }
            // The +1 counts both start days, so an earlier cycle 22 days back gives 23 and is
            // allowed, while one 21 days back gives 22 and is refused. A cycle already starting on
            // _pdate gives 1 and always blocks. Afterwards the record holds the next cycle or is
            // cleared, not the previous one.
            return (!_pdate.after(DateUtils.getDate()) && (lastCycle == -1 || lastCycle > CYCLE_DAYS_MIN) && (nextCycle == -1 || nextCycle > CYCLE_DAYS_MIN));
        } catch (Exception ex) {
            Log.e(TAG + ".newCycleAllowed", ex.toString());
            return false;
        }
    }

    /**
     * Gets the cycle days calculated for the given date from the next cycle.
     * If days reach the max allowed the default is passed.
     * @param _pdate - Date to check for next cycle
     * @return Cycle days calculated, 0 if there is no next cycle
     */
    public int calculateDuration(Date _pdate) {
        try {
            if (openNextCycle(_pdate)) {
                // No +1 here: a next cycle 30 days later gives 30. Gaps of CYCLE_DAYS_MAX (40) or
                // more fall back to CYCLE_DAYS. The record is left holding that next cycle.
                int cycleDurn = (int) Math.abs(DateUtils.diffInDays(_pdate, record.FLOW_START));
                cycleDurn = (cycleDurn >= CYCLE_DAYS_MAX ? CYCLE_DAYS : cycleDurn);
                return cycleDurn;
            }
            return 0;
        } catch (Exception ex) {
            Log.e(TAG + ".calculateDuration", ex.toString());
            return 0;
        }
    }

    /**
     * Opens the first cycle starting after the given date.
     * @param _pdate - Date after which the cycle is required
     * @return True if found else False
     */
    public boolean openNextCycle(Date _pdate) {
        try {
            recordsList.clear();
            record.clear();
            Cursor rs = Db.rawQuery(getSQLString() + " WHERE FLOW_START>? " +
                    "GROUP BY ID ORDER BY FLOW_START ASC LIMIT 1",
                    new String[] {DateUtils.getDateStr(_pdate)});
            if (rs != null) {
                try {
                    if (rs.getCount() > 0 && rs.moveToFirst()) {
                        record.set(rs);
                        recordsList.add(record);
                        return true;
                    }
                } finally {
                    rs.close();
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".openNextCycle", ex.toString());
            return false;
        }
    }

    /**
     * Open all cycles in ascending or descending order.
     */
    public boolean openAll() {
        return openAll("DESC");
    }

    public boolean openAll(String orderBy) {
        try {
            recordsList.clear();
            record.clear();
            // orderBy is concatenated into the SQL, so it must be "ASC" or "DESC".
            Cursor rs = Db.rawQuery(getSQLString() + " GROUP BY ID ORDER BY FLOW_START " + orderBy, null);
            if (rs == null) {
                return false;
            }
            try {
                while (rs.moveToNext()) {
                    Record nRec = new Record();
                    nRec.set(rs);
                    recordsList.add(nRec);
                }
                return true;
            } finally {
                rs.close();
            }
        } catch (Exception ex) {
            Log.e(TAG + ".openAll", ex.toString());
            return false;
        }
    }

    //endregion

    //region Save/Delete blocks

    public int save() {
        try {
            return save(record, true);
        } catch (Exception ex) {
            Log.e(TAG + ".save", ex.toString());
            return 0;
        }
    }

    public int save(Record nRec, boolean autoProcess) {
        try {
            ContentValues values = new ContentValues();
            values.put("FLOW_START", DateUtils.getDateStr(nRec.FLOW_START));
            values.put("FLOW_END", DateUtils.getDateStr(nRec.FLOW_END));
            values.put("FLOW_END_AUTO", (nRec.FLOW_END_AUTO ? "T" : "F"));
            values.put("CYCLE_DURN", nRec.CYCLE_DURN);
            // Records with ID 0 or below are inserted. Any positive ID updates that row.
            if (nRec.ID > 0) {
                Db.update(tableName, values, "ID=?", new String[] {String.valueOf(nRec.ID)});
            } else {
                // SQLiteDatabase.insert returns -1 on failure, and that -1 becomes the returned
                // ID. 0 is returned only when an exception is thrown.
                nRec.ID = (int) Db.insert(tableName, keyField, values);
            }
            //Recalculate all cycle dates
            if (autoProcess) {
                processAllCycleDates(null);
            }
            return nRec.ID;
        } catch (Exception ex) {
            Log.e(TAG + ".save", ex.toString());
            return 0;
        }
    }

    /**
     * Delete the cycle with the given id.
     * @param _id - Cycle id to delete
     * @return True if delete successful
     */
    public boolean delete(int _id, boolean askConfirm, final Runnable postDelete) {
        // Only the ID is replaced. The record's other fields stay as last opened.
        record.ID = _id;
        return delete(askConfirm, postDelete);
    }

    /**
     * Delete the 'Cycle' from db, optionally after confirmation.
     * All cycle dates are processed again after delete as cycle values
     * depend on previous or next cycle date.
     */
    public boolean delete(boolean askConfirm, final Runnable postDelete) {
        try {
            if (askConfirm) {
                new AlertDialog.Builder(context).setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()) {
                                    if (postDelete != null) {
                                        postDelete.run();
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.action_no_no, null).show();
                // When a dialog is shown, true is returned before anything is deleted. The real
                // outcome is only seen through postDelete, which runs only if the delete succeeds.
                return true;
            } else if (delete()) {
                if (postDelete != null) {
                    postDelete.run();
                }
                return true;
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG + ".delete", ex.toString());
            return false;
        }
    }
    public boolean delete() {
        try {
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(record.ID)});
            //Recalculate all cycle dates
            processAllCycleDates(null);
            return true;
        } catch (Exception ex) {
            Log.e(TAG + ".delete", ex.toString());
            return false;
        }
    }
    public void processAllCycleDates(final Runnable postProcess) {
        try {
            //Process all cycles in ascending order
            Periods cycles = new Periods(context, Db);
            // openAll returns true even with no rows, so CycleDays then receives an empty list.
            if (cycles.openAll("ASC")) {
                CycleDays cycleDays = new CycleDays(context, Db);
                cycleDays.processAllCycleDates(cycles.recordsList, postProcess);
            }
        } catch (Exception ex) {
            Log.e(TAG + ".processAllCycleDates", ex.toString());
        }
    }
    //endregion

    //endregion

    public static Date getNextWeekDate(Date _from) {
        try {
            // Returns null if the date arithmetic fails. The other two helpers behave the same
            // way.
            return DateUtils.addDateTime(_from, 1, "W");
        } catch (Exception e) {
            Log.e("Periods.getNextWeekDate", e.toString());
            return null;
        }
    }

    public static Date getFlowEndDate(Date _from) {
        try {
            // The start day counts as day 1: with FLOW_DAYS 4, a flow starting on the 1st ends on
            // the 4th.
            return DateUtils.addDateTime(_from, FLOW_DAYS - 1, "D");
        } catch (Exception e) {
            Log.e("Periods.getFlowEndDate", e.toString());
            return null;
        }
    }

    public static Date getNextCycleDate(Date _from) {
        try {
            return DateUtils.addDateTime(_from, CYCLE_DAYS, "D");
        } catch (Exception e) {
            Log.e("Periods.getNextCycleDate", e.toString());
            return null;
        }
    }

    /**
     * Cycle entity for a row of the cycles table.
     */
    public static class Record {
        public int ID = 0;
        public Date FLOW_START = null;
        public Date FLOW_END = null;
        /**
         * Defaults match clear(): an automatic flow end and a literal 28-day duration, not the
         * current CYCLE_DAYS.
         */
        public boolean FLOW_END_AUTO = true;
        public int CYCLE_DURN = 28;

        public Record clear() {
            ID = 0;
            FLOW_START = null;
            FLOW_END = null;
            FLOW_END_AUTO = true;
            CYCLE_DURN = 28;
            return this;
        }

        public void set(Cursor rs) {
            this.ID = rs.getInt(rs.getColumnIndex("ID"));
            this.FLOW_START = DateUtils.getDate(rs.getString(rs.getColumnIndex("FLOW_START")));
            this.FLOW_END = DateUtils.getDate(rs.getString(rs.getColumnIndex("FLOW_END")));
            // Only "T" reads as true. Null or any other value means a manually set end.
            this.FLOW_END_AUTO = ("T".equals(rs.getString(rs.getColumnIndex("FLOW_END_AUTO"))));
            this.CYCLE_DURN = rs.getInt(rs.getColumnIndex("CYCLE_DURN"));
        }

        /**
         * Shallow copy: both records share the same Date objects.
         */
        public static Record from(Record _from) {
            Record nRec = new Record();
            nRec.ID = _from.ID;
            nRec.FLOW_START = _from.FLOW_START;
            nRec.FLOW_END = _from.FLOW_END;
            nRec.FLOW_END_AUTO = _from.FLOW_END_AUTO;
            nRec.CYCLE_DURN = _from.CYCLE_DURN;
            return nRec;
        }

        public static Record from(Cursor rs) {
            Record nRec = new Record();
            nRec.set(rs);
            return nRec;
        }
    }

}
