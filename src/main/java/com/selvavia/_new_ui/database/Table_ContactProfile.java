/*
 * Maps one contact_profile row onto a ContentValues map keyed by column name. The constructor
 * seeds defaults, setData copies a positioned cursor row or another map over them, and save writes
 * the map back, updating when id is above zero and inserting otherwise. The static finders select
 * the getAllFields() columns and turn each row into an instance through setData(Cursor); they
 * return null instead of an empty list when nothing matches or a query throws. delete and reset
 * can ask first through an AlertDialog and run a callback after the change.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Table_ContactProfile {

    /**
     * Single store for every column value of this profile; getByUsage also puts DAYS_DIFF,
     * DAYS_PERCENTAGE and DAYS_DIFF_EXP here. getData hands out this same object, so edits made
     * through it change the profile.
     */
    private ContentValues mData;

    public final static String
            TABLE_NAME = "contact_profile",
            FIELD_ID = "id",
            FIELD_CONTACT_ID = "contact_id",
            FIELD_CONTACT_LOOKUP_KEY = "lookup_key",
            FIELD_CONTACT_NAME = "contact_name",
            FIELD_CONTACT_NUMBER = "contact_number",
            FIELD_CALL_ON_INTERVAL = "call_on_interval",
            FIELD_CALL_FREQUENCY = "call_frequency",
            FIELD_CALL_LAST_TIME = "call_last_time",
            FIELD_SAVE_CALL_LOG = "save_call_logs",
            FIELD_CALL_LOG_LIMIT = "save_call_logs_limit",
            FIELD_CALL_LOG_LAST_TIME = "call_log_read_time",
            FIELD_DESCRIPTION = "description"
    ;

    /**
     * Defaults for a profile not yet stored: id 0 makes save() insert, both flags start as 'F' so
     * getCount, getActive and getByUsage skip the row, and the call log limit starts at 30.
     */
    public Table_ContactProfile(){
        mData = new ContentValues();
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_CONTACT_ID, 0);
        mData.put(FIELD_CONTACT_LOOKUP_KEY, "");
        mData.put(FIELD_CONTACT_NAME, "");
        mData.put(FIELD_CONTACT_NUMBER, "");
        mData.put(FIELD_CALL_ON_INTERVAL, "F");
        mData.put(FIELD_CALL_FREQUENCY, 0);
        mData.put(FIELD_CALL_LAST_TIME, "");
        mData.put(FIELD_SAVE_CALL_LOG, "F");
        mData.put(FIELD_CALL_LOG_LIMIT, 30);
        mData.put(FIELD_CALL_LOG_LAST_TIME, 0);
        mData.put(FIELD_DESCRIPTION, "");
    }

    /**
     * Copies the cursor's current row into mData. A null or empty cursor, or one still before its
     * first row (position -1), leaves the values as they were. Columns are found by name, so the
     * query must select every column listed by getAllFields(), as all finders here do.
     */
    public void setData(Cursor cursor){
        if(cursor != null && cursor.getCount() != 0){
            if(cursor.getPosition() >= 0){
                mData.put(FIELD_ID, cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
                mData.put(FIELD_CONTACT_ID, cursor.getInt(cursor.getColumnIndex(FIELD_CONTACT_ID)));
                mData.put(FIELD_CONTACT_LOOKUP_KEY, cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_LOOKUP_KEY)));
                mData.put(FIELD_CONTACT_NAME, cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_NAME)));
                mData.put(FIELD_CONTACT_NUMBER, cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_NUMBER)));
                mData.put(FIELD_CALL_ON_INTERVAL, cursor.getString(cursor.getColumnIndex(FIELD_CALL_ON_INTERVAL)));
                mData.put(FIELD_CALL_FREQUENCY, cursor.getInt(cursor.getColumnIndex(FIELD_CALL_FREQUENCY)));
                mData.put(FIELD_CALL_LAST_TIME, cursor.getString(cursor.getColumnIndex(FIELD_CALL_LAST_TIME)));
                mData.put(FIELD_SAVE_CALL_LOG, cursor.getString(cursor.getColumnIndex(FIELD_SAVE_CALL_LOG)));
                mData.put(FIELD_CALL_LOG_LIMIT, cursor.getInt(cursor.getColumnIndex(FIELD_CALL_LOG_LIMIT)));
                mData.put(FIELD_CALL_LOG_LAST_TIME, cursor.getLong(cursor.getColumnIndex(FIELD_CALL_LOG_LAST_TIME)));
                mData.put(FIELD_DESCRIPTION, cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION)));
            }
        }
    }

    /**
     * Overwrites keys present in cv and adds new ones; keys absent from cv keep their current
     * values.
     */
    public void setData(ContentValues cv){
        mData.putAll(cv);
    }

    public ContentValues getData(){
        return mData;
    }

    public String getField(String name){
        return mData.getAsString(name);
    }

    /**
     * getAsInteger yields null when the key is missing or its value cannot be read as an integer,
     * and unboxing that null throws NullPointerException; getFieldLong behaves the same way.
     */
    public int getFieldInt(String name){
        return mData.getAsInteger(name);
    }

    public long getFieldLong(String name){
        return mData.getAsLong(name);
    }

    public void setField(String name, String value){
        mData.put(name, value);
    }

    public void setFieldInt(String name, int value){
        mData.put(name, value);
    }

    public void setFieldLong(String name, long value){
        mData.put(name, value);
    }

    public void save(DBHandler dbHandler) {
        save(dbHandler.getWritableDatabase());
    }

    /**
     * Works on a copy so the computed DAYS_* keys, which are not table columns, are dropped from
     * the write but stay readable on this object.
     */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues(mData);
        values.remove("DAYS_DIFF");
        values.remove("DAYS_PERCENTAGE");
        values.remove("DAYS_DIFF_EXP");
        // A positive id means the row already exists; e.g. id 12 updates the row whose id is 12.
        if(getFieldInt(FIELD_ID) > 0) {
            //UPDATE
            db.update(TABLE_NAME, values, FIELD_ID +"=?", new String[]{getFieldInt(FIELD_ID) + ""});
        } else {
            //INSERT
            mData.remove(FIELD_ID);
            // Leaving id out lets the AUTOINCREMENT primary key choose the new value.
            values.remove(FIELD_ID);
            // Stores the new row id so a second save() updates instead of inserting again. insert
            // returns -1 on failure, which keeps id non-positive, so the next save() tries an
            // insert again.
            setFieldInt(FIELD_ID, (int) db.insert(TABLE_NAME, "ID", values));
        }
    }

    /**
     * With askOnDelete set, looks the profile up only to show its name and returns true as soon as
     * the dialog is shown; the delete and the callback happen only on Yes. Otherwise deletes at
     * once and runs the callback on success. Any exception, such as getField on the null returned
     * for an unknown id, is logged and gives false.
     */
    public static boolean delete(SQLiteDatabase db, Context context, int id, boolean askOnDelete, Runnable runAfterDelete){
        try{
            if(askOnDelete) {
                final SQLiteDatabase fdb              = db;
                final int            fid              = id;
                final Runnable       frunAfterDelete  = runAfterDelete;
                Table_ContactProfile profile          = Table_ContactProfile.get(fdb, fid);
                new AlertDialog.Builder(context).setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete_x, profile.getField(FIELD_CONTACT_NAME)))
                        .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                            if(delete(fdb, fid) && (frunAfterDelete != null))
                                frunAfterDelete.run();
                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                return true;
            }
            else {
                if(delete(db, id)){
                    if(runAfterDelete != null)
                        runAfterDelete.run();
                    return true;
                }
                return false;
            }
        } catch (Exception ex){
            Log.e("delete", ex.toString());
            return false;
        }
    }

    /**
     * Returns true whenever the statement runs, even if no row had this id, since the affected-row
     * count is not checked; false only on an exception.
     */
    public static boolean delete(SQLiteDatabase db, int id){
        try{
            db.delete(TABLE_NAME, "id=?", new String[]{"" + id});
            return true;
        } catch (Exception ex){
            return false;
        }
    }

    /**
     * On Yes, sets call_last_time to DateUtils.getDateTimeStr() and saves the row, which restarts
     * the interval getByUsage measures. Returns true once the dialog is shown, whatever the
     * answer. An unknown id makes getField fail on null, which is logged and returns false.
     */
    public static boolean reset(SQLiteDatabase db, Context context, int id, Runnable runAfterReset) {
        try{
            Table_ContactProfile profile             = Table_ContactProfile.get(db, id);
            new AlertDialog.Builder(context).setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.reset_call_history_for_x, profile.getField(FIELD_CONTACT_NAME)))
                    .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                        try {
                            profile.setField(Table_ContactProfile.FIELD_CALL_LAST_TIME, DateUtils.getDateTimeStr());
                            profile.save(db);
                            if (runAfterReset != null)
                                runAfterReset.run();
                        } catch (Exception e) { e.printStackTrace(); }
                    })
                    .setNegativeButton(R.string.action_no_no, null).show();
            return true;
        } catch (Exception ex){
            Log.e("delete", ex.toString());
            return false;
        }
    }

    public static Table_ContactProfile get(DBHandler dbHandler, int id){
        return get(dbHandler.getReadableDatabase(), FIELD_ID, "" + id);
    }

    public static Table_ContactProfile get(SQLiteDatabase db, int id){
        return get(db, FIELD_ID, "" + id);
    }

    public static Table_ContactProfile getByNumber(SQLiteDatabase db, String number){
        return get(db, FIELD_CONTACT_NUMBER, number);
    }

    /**
     * field goes into the SQL as a column name. Only the first matching row is used, so if several
     * profiles share a number, getByNumber returns the one the query yields first. No match or any
     * exception gives null, and the cursor is closed in every case.
     */
    public static Table_ContactProfile get(SQLiteDatabase db, String field, String value){
        Cursor          cursor          = null;
        try{
            // value is bound as an argument so quotes in it cannot alter the query
            String query                    = "SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + field + "=? ";
            cursor                          = db.rawQuery(query, new String[]{value});
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                Table_ContactProfile details     = new Table_ContactProfile();
                details.setData(cursor);
                return details;
            }
        } catch(Exception ignore){}
        finally {if(cursor != null) try{cursor.close();} catch(Exception ignore){}}
        return null;
    }

    /**
     * Counts profiles with either flag set to 'T', the same filter getActive uses; 0 on an
     * exception.
     */
    public static int getCount(SQLiteDatabase db){
        Cursor          cursor          = null;
        try{
            String query                    = "SELECT * FROM " + TABLE_NAME + " WHERE "+FIELD_CALL_ON_INTERVAL+"='T' OR "+FIELD_SAVE_CALL_LOG+"='T' ";
            cursor                          = db.rawQuery(query, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch(Exception ignore){}
        finally {if(cursor != null) try{cursor.close();} catch(Exception ignore){}}
        return 0;
    }

    public static ArrayList<Table_ContactProfile> getActive(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String query = "SELECT " + Table_ContactProfile.getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_CALL_ON_INTERVAL + "='T' OR " + FIELD_SAVE_CALL_LOG + "='T' ";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<Table_ContactProfile> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Table_ContactProfile details = new Table_ContactProfile();
                    details.setData(cursor);
                    list.add(details);
                }
                return list;
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * DAYS_DIFF is the number of days from call_last_time to DateUtils.getDateTimeStr(),
     * DAYS_PERCENTAGE is that gap as a share of call_frequency, and DAYS_DIFF_EXP is the gap up to
     * onTime. Each is computed with SQLite JulianDay, so fractions of a day count. E.g. a last
     * call 15 days back with frequency 10 gives DAYS_PERCENTAGE 150.
     */
    public static ArrayList<Table_ContactProfile> getByUsage(SQLiteDatabase db, String onTime){
        Cursor          cursor          = null;
        try{
            String dayDiffRaw = "( JulianDay('" + DateUtils.getDateTimeStr() + "') - JulianDay(" + FIELD_CALL_LAST_TIME + ") )",
                 expDayDiffRaw = "( JulianDay(?) - JulianDay(" + FIELD_CALL_LAST_TIME + ") )",
                 dayDiff = dayDiffRaw + " as DAYS_DIFF",
                 dayPercent = dayDiffRaw + " / " + FIELD_CALL_FREQUENCY + "*100 AS DAYS_PERCENTAGE",
                 expDayDiff = expDayDiffRaw + " AS DAYS_DIFF_EXP",
                 fields = Table_ContactProfile.getAllFields() + ", " + dayDiff + ", " + dayPercent + ", " + expDayDiff
            ;

            // Keeps rows with call_on_interval 'T', a positive frequency (which also stops the
            // percentage from dividing by zero), and a gap to onTime of at least frequency days;
            // e.g. frequency 7 admits a gap of 8 days but not 5. A NULL call_last_time makes the
            // comparison NULL, which excludes the row. The most overdue rows come first.
            String query                    = "SELECT " + fields + " FROM " + TABLE_NAME +
                    " WHERE " +
                        FIELD_CALL_ON_INTERVAL + "='T' AND " + FIELD_CALL_FREQUENCY + ">0 " +
                        " AND " + expDayDiffRaw + ">=" + FIELD_CALL_FREQUENCY + " " +
                        " ORDER BY DAYS_PERCENTAGE DESC";
            // onTime fills both ? markers, first the one in the selected DAYS_DIFF_EXP and then
            // the one in the WHERE clause.
            cursor                          = db.rawQuery(query, new String[]{onTime, onTime});
            if(cursor != null && cursor.getCount() > 0){
                ArrayList<Table_ContactProfile> list   = new ArrayList<>();
                while(cursor.moveToNext()){
                    Table_ContactProfile    details = new Table_ContactProfile();
                    details.setData(cursor);
                    // The day differences are fractional, and getLong drops the fraction, e.g.
                    // 2.75 days is stored as "2". These extra keys stay in mData, but save()
                    // leaves them out of the written columns.
                    details.setField("DAYS_DIFF", "" + cursor.getLong(cursor.getColumnIndex("DAYS_DIFF")));
                    details.setField("DAYS_PERCENTAGE", "" + cursor.getDouble(cursor.getColumnIndex("DAYS_PERCENTAGE")));
                    details.setField("DAYS_DIFF_EXP", "" + cursor.getLong(cursor.getColumnIndex("DAYS_DIFF_EXP")));
                    list.add(details);
                }
                return list;
            }
        } catch(Exception ignore){}
        finally {if(cursor != null) try{cursor.close();} catch(Exception ignore){}}
        return null;
    }

    /**
     * Searches all profiles through QueryMaker with filterText and searchMode, grouped by id and
     * sorted by contact name descending. The filter expression joins every column with a space and
     * turns NULLs into empty text; e.g. the list ' a, b ' becomes (IFNULL( a,'')||' '||IFNULL( b
     * ,'')).
     */
    public static ArrayList<Table_ContactProfile> getSearch(SQLiteDatabase db, String filterText, int searchMode) {
        Cursor cursor = null;
        try {
            String fields = Table_ContactProfile.getAllFields(),
                    filter = filterText;
            QueryMaker queryMaker = new QueryMaker(null, db);
            queryMaker.select(fields)
                    .from(TABLE_NAME + " ")
                    .filter(filter).where("")
                    .groupBy(Table_ContactProfile.FIELD_ID)
                    .orderBy(Table_ContactProfile.FIELD_CONTACT_NAME, "DESC")
                    .filterFields("(IFNULL(" + fields.replace(",", ",'')||' '||IFNULL(") + ",''))");
            String query = queryMaker.generateSearchSQL(searchMode);
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<Table_ContactProfile> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Table_ContactProfile details = new Table_ContactProfile();
                    details.setData(cursor);
                    list.add(details);
                }
                return list;
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    //################  STATIC METHODS ######################
    public static String getAllFields(){
        // The leading and trailing spaces let callers put this list straight between SELECT and
        // FROM, and getSearch relies on the commas being the only separators.
        return " "
            + FIELD_ID+", "
            + FIELD_CONTACT_ID+", "
            + FIELD_CONTACT_LOOKUP_KEY+", "
            + FIELD_CONTACT_NAME+", "
            + FIELD_CONTACT_NUMBER+", "
            + FIELD_CALL_ON_INTERVAL+", "
            + FIELD_CALL_FREQUENCY+", "
            + FIELD_CALL_LAST_TIME+", "
            + FIELD_SAVE_CALL_LOG+", "
            + FIELD_CALL_LOG_LIMIT+", "
            + FIELD_CALL_LOG_LAST_TIME+", "
            + FIELD_DESCRIPTION+" ";
    }

    /**
     * id is an AUTOINCREMENT key, which matches save()'s insert without an id; the two VARCHAR(1)
     * flags hold 'T' or 'F'.
     */
    public static String getCreateTable(){
        return   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +//ID
                FIELD_CONTACT_ID + " INTEGER," +//CONTACT ID
                FIELD_CONTACT_LOOKUP_KEY + " VARCHAR(255)," +//CONTACT LOOKUPKEY
                FIELD_CONTACT_NAME + " VARCHAR(100)," +//CONTACT NAME
                FIELD_CONTACT_NUMBER + " VARCHAR(15)," +//CONTACT NUMBER
                FIELD_CALL_ON_INTERVAL + " VARCHAR(1)," +//T/F CALL ON INTERVAL
                FIELD_CALL_FREQUENCY + " INTEGER," +//CALL FREQUENCY
                FIELD_CALL_LAST_TIME + " DATETIME," +//LAST CALL TIME
                FIELD_SAVE_CALL_LOG + " VARCHAR(1)," +//T/F WHETHER TO SAVE CALL LOGS
                FIELD_CALL_LOG_LIMIT + " INTEGER," +//MAX LIMIT OF CALL LOGS
                FIELD_CALL_LOG_LAST_TIME + " BIGINT," +//CALL LOG READ TIME
                FIELD_DESCRIPTION + " TEXT" +//DESCRIPTION
            ")";
    }

    /**
     * Adds two columns that getCreateTable also defines, with the same types. SQLite rejects ADD
     * COLUMN for a column that already exists, so these statements apply only to tables created
     * without them.
     */
    public static String[] getUpgradeTable() {
        //USE ONLY WHEN ALTERING A TABLE IS ABSOLUTELY NEEDED.
        String[] queries = {
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_CALL_LOG_LAST_TIME + " BIGINT ",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_DESCRIPTION + " TEXT "
        };
        return queries;
    }

    public static String[] getUpdates(){
        //UPDATE VERSION NUMBER WHEN ANY TABLE STRUCTURE HAS CHANGED.
        String[] list = {
        };
        return list;
    }
}
