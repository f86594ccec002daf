/*
 * Maps rows of the "guidances" SQLite table to objects whose column values all live in one Bundle
 * keyed by column name, and walks a sequence of guidance items. A row can point to a parent
 * through GUIDE_PID, and only the first child row found is followed: open and save carry that
 * child as a nested "MORE_DATA" bundle, while getAll and getAsCondition store just the child's ID
 * under that key. getCurrent picks the top-level item flagged current, getAsCondition can advance
 * to the next one by SHOW_ORDER then ID, and metWithCondition marks an item DONE when its module
 * condition fails, which sends getAsCondition on to a later item. updateNextItem moves the current
 * flag to a single row, and static helpers supply the column list and the create and upgrade
 * statements.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Table_Guidances {
    /**
     * Column names double as Bundle keys, so a cursor row and the bundle share names; save and
     * saveEx copy every bundle key except MORE_DATA into ContentValues, so any key added through
     * setFieldExtra is written as a column too.
     */
    public static final String TABLE_NAME = "guidances";
    public static final String FIELD_ID = "ID";
    public static final String FIELD_GUIDE_PID = "GUIDE_PID";
    public static final String FIELD_GUIDE_TYPE = "GUIDE_TYPE";
    public static final String FIELD_GUIDE_MODULE = "GUIDE_MODULE";
    public static final String FIELD_GUIDE_MODULE_ID = "GUIDE_MODULE_ID";
    public static final String FIELD_TITLE = "TITLE";
    public static final String FIELD_DESCRIPTION = "DESCRIPTION";
    public static final String FIELD_SHOW_ORDER = "SHOW_ORDER";
    public static final String FIELD_MIN_RECORDS = "MIN_RECORDS";
    public static final String FIELD_CURRENT_ITEM = "CURRENT_ITEM";
    public static final String FIELD_LAST_SHOW = "LAST_SHOW";
    public static final String FIELD_LAST_ACTION = "LAST_ACTION";
    // FIELDS END

    private Bundle mData = new Bundle();

    /**
     * Every key gets a default so getters return values and save writes every column; ID 0 marks
     * an unsaved object, which makes save insert rather than update.
     */
    public Table_Guidances() {
        setID(0);
        setFieldGuidePid(0);
        setFieldGuideType("NO_DATA");
        setFieldGuideModule("");
        setFieldGuideModuleId(0);
        setFieldTitle("");
        setFieldDescription("");
        setFieldShowOrder(0);
        setFieldMinRecords(0);
        setFieldCurrentItem("");
        setFieldLastShow("");
        setFieldLastAction("");
    }

    /**
     * The cursor must already sit on a row: a null, empty or before-first cursor (position -1)
     * returns silently and leaves existing values. SQLite cursors give 0 from getInt and null from
     * getString for NULL columns.
     */
    public void setData(Cursor cr) {
        if (cr == null || cr.getCount() == 0 || cr.getPosition() < 0)
            return;
        setID(cr.getInt(cr.getColumnIndex(FIELD_ID)));
        setFieldGuidePid(cr.getInt(cr.getColumnIndex(FIELD_GUIDE_PID)));
        setFieldGuideType(cr.getString(cr.getColumnIndex(FIELD_GUIDE_TYPE)));
        setFieldGuideModule(cr.getString(cr.getColumnIndex(FIELD_GUIDE_MODULE)));
        setFieldGuideModuleId(cr.getInt(cr.getColumnIndex(FIELD_GUIDE_MODULE_ID)));
        setFieldTitle(cr.getString(cr.getColumnIndex(FIELD_TITLE)));
        setFieldDescription(cr.getString(cr.getColumnIndex(FIELD_DESCRIPTION)));
        setFieldShowOrder(cr.getInt(cr.getColumnIndex(FIELD_SHOW_ORDER)));
        setFieldMinRecords(cr.getInt(cr.getColumnIndex(FIELD_MIN_RECORDS)));
        setFieldCurrentItem(cr.getString(cr.getColumnIndex(FIELD_CURRENT_ITEM)));
        setFieldLastShow(cr.getString(cr.getColumnIndex(FIELD_LAST_SHOW)));
        setFieldLastAction(cr.getString(cr.getColumnIndex(FIELD_LAST_ACTION)));
    }

    /**
     * putAll merges, so keys missing from dt keep their current values, and a MORE_DATA entry in
     * dt is copied too.
     */
    public void setData(Bundle dt) {
        mData.putAll(dt);
    }

    /**
     * Returns the live bundle rather than a copy; getAll and getAsCondition write MORE_DATA
     * through it.
     */
    public Bundle getData() {
        return mData;
    }

    public void setID(int id) {
        mData.putInt(FIELD_ID, id);
    }

    public int getID() {
        return mData.getInt(FIELD_ID);
    }

    /**
     * The key is used as a column name when saving.
     */
    public void setFieldExtra(String field, String data) {
        mData.putString(field, data);
    }

    public String getFieldExtra(String field) {
        return mData.getString(field);
    }

    // GET AND SET METHODS
    public void setFieldGuidePid(int data) {
        mData.putInt(FIELD_GUIDE_PID, data);
    }

    /**
     * Bundle.getInt gives 0 for a missing key, and the String getters give null.
     */
    public int getFieldGuidePid() {
        return mData.getInt(FIELD_GUIDE_PID);
    }

    public void setFieldGuideType(String data) {
        mData.putString(FIELD_GUIDE_TYPE, data);
    }

    public String getFieldGuideType() {
        return mData.getString(FIELD_GUIDE_TYPE);
    }

    public void setFieldGuideModule(String data) {
        mData.putString(FIELD_GUIDE_MODULE, data);
    }

    public String getFieldGuideModule() {
        return mData.getString(FIELD_GUIDE_MODULE);
    }

    public void setFieldGuideModuleId(int data) {
        mData.putInt(FIELD_GUIDE_MODULE_ID, data);
    }

    public int getFieldGuideModuleId() {
        return mData.getInt(FIELD_GUIDE_MODULE_ID);
    }

    public void setFieldTitle(String data) {
        mData.putString(FIELD_TITLE, data);
    }

    public String getFieldTitle() {
        return mData.getString(FIELD_TITLE);
    }

    public void setFieldDescription(String data) {
        mData.putString(FIELD_DESCRIPTION, data);
    }

    public String getFieldDescription() {
        return mData.getString(FIELD_DESCRIPTION);
    }

    public void setFieldShowOrder(int data) {
        mData.putInt(FIELD_SHOW_ORDER, data);
    }

    public int getFieldShowOrder() {
        return mData.getInt(FIELD_SHOW_ORDER);
    }

    public void setFieldMinRecords(int data) {
        mData.putInt(FIELD_MIN_RECORDS, data);
    }

    public int getFieldMinRecords() {
        return mData.getInt(FIELD_MIN_RECORDS);
    }

    public void setFieldCurrentItem(String data) {
        mData.putString(FIELD_CURRENT_ITEM, data);
    }

    public String getFieldCurrentItem() {
        return mData.getString(FIELD_CURRENT_ITEM);
    }

    public void setFieldLastShow(String data) {
        mData.putString(FIELD_LAST_SHOW, data);
    }

    public String getFieldLastShow() {
        return mData.getString(FIELD_LAST_SHOW);
    }

    public void setFieldLastAction(String data) {
        mData.putString(FIELD_LAST_ACTION, data);
    }

    public String getFieldLastAction() {
        return mData.getString(FIELD_LAST_ACTION);
    }
    // GET AND SET METHODS END

    public void open(DatabaseHandler_Helps ConnecDB, int ID) {
        // The ID is concatenated into the SQL as a plain number.
        Cursor localCursor = ConnecDB.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_ID + "=" + String.valueOf(ID));
        try {
            // With no matching row the object keeps whatever values it had.
            if (localCursor == null || localCursor.getCount() <= 0)
                return;

            // A fresh cursor sits before the first row, where setData would return without
            // reading.
            localCursor.moveToFirst();
            setData(localCursor);

            // child.open re-reads the child and recursively its own child, so MORE_DATA becomes a
            // chain of nested bundles down the whole line of descendants.
            Table_Guidances child = getChild(ConnecDB, getID());
            if (child != null) {
                child.open(ConnecDB, child.getID());
                mData.putBundle("MORE_DATA", child.getData());
            } else if (mData.containsKey("MORE_DATA")) {
                mData.remove("MORE_DATA");
            }
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }
    }

    /**
     * Saves only this row: MORE_DATA is skipped and no child is written. Every value goes in as
     * its toString text, so ints are passed as strings.
     */
    public void saveEx(DatabaseHandler_Helps helps) {
        ContentValues lcValues = new ContentValues();
        for (String k : mData.keySet()) {
            if ("MORE_DATA".equals(k)) {
                continue;
            }
            lcValues.put(k, mData.get(k).toString());
        }
        // An ID above 0 updates that row; otherwise ID is dropped so AUTOINCREMENT assigns one,
        // and the id returned by insert becomes this object's ID.
        if (getID() > 0) {
            helps.update(TABLE_NAME, lcValues, FIELD_ID + "=?", new String[]{"" + getID()});
        } else {
            lcValues.remove(FIELD_ID);
            setID((int) helps.insert(TABLE_NAME, FIELD_ID, lcValues));
        }
    }

    /**
     * Same row write as saveEx, followed by a recursive save of the nested child.
     */
    public void save(DatabaseHandler_Helps helps) {
        ContentValues lcValues = new ContentValues();
        for (String k : mData.keySet()) {
            if ("MORE_DATA".equals(k)) {
                continue;
            }
            lcValues.put(k, mData.get(k).toString());
        }
        if (getID() > 0) {
            helps.update(TABLE_NAME, lcValues, FIELD_ID + "=?", new String[]{"" + getID()});
        } else {
            lcValues.remove(FIELD_ID);
            setID((int) helps.insert(TABLE_NAME, FIELD_ID, lcValues));
        }

        // Runs after the parent write so getID already holds the newly inserted ID when it is
        // copied into the child's GUIDE_PID. When MORE_DATA holds an int ID, as set by getAll or
        // getAsCondition, getBundle returns null for that key and no child is saved.
        if (mData.containsKey("MORE_DATA") && mData.getBundle("MORE_DATA") != null) {
            Table_Guidances child = new Table_Guidances();
            child.setData(mData.getBundle("MORE_DATA"));
            child.setFieldGuidePid(getID());
            child.save(helps);
        }
    }

    /**
     * Objects that were never stored (ID 0 or less) delete nothing; only the row with this ID is
     * removed.
     */
    public void delete(DatabaseHandler_Helps ConnecDB) {
        if (getID() > 0) {
            delete(ConnecDB, getID());
        }
    }

    public static void delete(DatabaseHandler_Helps ConnecDB, int ID) {
        ConnecDB.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{"" + ID});
    }

    /**
     * With confirmation the dialog is shown and true is returned at once, before the user answers;
     * the row is deleted and onDelete runs only on Yes, and No just closes the dialog. An
     * exception while building or showing the dialog, or while deleting directly, is logged and
     * gives false.
     */
    public static boolean delete(final DatabaseHandler_Helps Db, final int ID, boolean isConfirmation, final Runnable onDelete) {
        try {
            if (isConfirmation) {
                new AlertDialog.Builder(Db.mContext).
                        setTitle(R.string.label_confirm).
                        setMessage(Lang.getString(Db.mContext, R.string.label_confirm_delete)).
                        setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete(Db, ID);
                                if (onDelete != null) {
                                    onDelete.run();
                                }
                            }
                        }).
                        setNegativeButton(R.string.action_no_no, null).
                        show();
            } else {
                delete(Db, ID);
                if (onDelete != null) {
                    onDelete.run();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("delete", e.toString());
        }
        return false;
    }

    /**
     * The first statement clears the flag on every row, so after the second exactly the given row
     * is 'T'. Blanking LAST_ACTION also lifts a DONE mark, which lets getCurrent select that row
     * again, and LAST_SHOW gets the current time. Errors are printed and swallowed.
     */
    public static void updateNextItem(DatabaseHandler_Helps Db, Table_Guidances current) {
        try {
            Db.execute("UPDATE " + TABLE_NAME + " SET " + FIELD_CURRENT_ITEM + "='F' ");
            Db.execute("UPDATE " + TABLE_NAME + " SET " + FIELD_CURRENT_ITEM + "='T'," + FIELD_LAST_ACTION + "=''," + FIELD_LAST_SHOW + "='" + DateUtils.getDateTimeStr() + "'  WHERE " + FIELD_ID + "='" + current.getID() + "' ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When several rows share the parent ID, only the first row the query returns is used. Any
     * exception, including one from closing the cursor, yields null.
     */
    public static Table_Guidances getChild(DatabaseHandler_Helps ConnecDB, int pid) {
        Table_Guidances record;
        Cursor cursor = null;
        try {
            cursor = ConnecDB.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + "  WHERE " + FIELD_GUIDE_PID + "='" + String.valueOf(pid) + "' ");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = new Table_Guidances();
                record.setData(cursor);
                return record;
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * condition is raw SQL placed between the table name and ORDER BY, so it must be empty or
     * start with WHERE. Returns null rather than an empty list when nothing matches or a query
     * fails.
     */
    public static ArrayList<Table_Guidances> getAll(DatabaseHandler_Helps ConnecDB, String condition) {
        ArrayList<Table_Guidances> records = null;
        Table_Guidances record;
        Cursor cursor = null;
        try {
            cursor = ConnecDB.query("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " " + condition + " ORDER BY " + FIELD_SHOW_ORDER + " ASC, " + FIELD_TITLE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                records = new ArrayList();
                // moveToNext from the initial position -1 lands on the first row, so no row is
                // skipped.
                while (cursor.moveToNext()) {
                    record = new Table_Guidances();
                    record.setData(cursor);

                    Table_Guidances child = getChild(ConnecDB, record.getID());
                    if (child != null) {
                        // Unlike open, only the child's ID is stored here, as an int.
                        record.getData().putInt("MORE_DATA", child.getID());
                    } else if (record.getData().containsKey("MORE_DATA")) {
                        record.getData().remove("MORE_DATA");
                    }

                    records.add(record);
                }
                return records;
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                return null;
            }
        }
        return records;
    }

    /**
     * Only top-level rows (GUIDE_PID 0, empty or NULL) whose LAST_ACTION is not DONE qualify; a
     * NULL LAST_ACTION also fails the <> test, so such rows are skipped. CURRENT_ITEM DESC sorts
     * 'T' before 'F' before ''. Example: A with 'T' and order 5, B with 'F' and order 1: A is
     * returned.
     */
    public static Table_Guidances getCurrent(DatabaseHandler_Helps ConnecDB) {
        Table_Guidances record;
        Cursor cursor = null;
        try {
            cursor = ConnecDB.query("SELECT " + getAllFields() +
                    " FROM " + TABLE_NAME + "  " +
                    "WHERE " + FIELD_LAST_ACTION + "<>'" + "DONE" + "' " +
                    "AND (" + FIELD_GUIDE_PID + "=0 OR " + FIELD_GUIDE_PID + "='' OR " + FIELD_GUIDE_PID + " IS NULL) " +
                    " ORDER BY " +
                    FIELD_CURRENT_ITEM + " DESC, " +
                    FIELD_SHOW_ORDER + " ASC LIMIT 1");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    record = new Table_Guidances();
                    record.setData(cursor);
                    return record;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * With inc true and the current row flagged 'T', the result is the next qualifying top-level
     * row after it in (SHOW_ORDER, ID) order. Example: current has order 2 and ID 7; among
     * candidates order 2/ID 9 and order 3/ID 4, ID 9 wins. The move is not written back here;
     * updateNextItem is what changes the flag in the table.
     */
    public static Table_Guidances getAsCondition(DatabaseHandler_Helps ConnecDB, boolean inc, boolean nullIfNone) {
        Table_Guidances record = null;
        try {
            record = getCurrent(ConnecDB);
            if (record == null)
                return null;

            // When the chosen row is not flagged 'T', inc has no effect and that row is returned
            // as it is.
            if (inc && record.getFieldCurrentItem().equals("T")) {
                Table_Guidances next = null;
                Cursor cursor = null;
                try {
                    // The tie-break on ID keeps rows with equal SHOW_ORDER in a fixed sequence, so
                    // none is repeated or skipped.
                    cursor = ConnecDB.query("SELECT " + getAllFields() +
                            " FROM " + TABLE_NAME + "  " +
                            "WHERE (" + FIELD_SHOW_ORDER + ">" + record.getFieldShowOrder() + " OR (" + FIELD_SHOW_ORDER + "=" + record.getFieldShowOrder() + " AND " + FIELD_ID + ">" + record.getID() + ")) " +
                            " AND " + FIELD_ID + "<>" + record.getID() +
                            " AND " + FIELD_LAST_ACTION + "<>'" + "DONE" + "' " +
                            " AND (" + FIELD_GUIDE_PID + "=0 OR " + FIELD_GUIDE_PID + "='' OR " + FIELD_GUIDE_PID + " IS NULL) " +
                            " ORDER BY " +
                            FIELD_SHOW_ORDER + " ASC, " + FIELD_ID + " ASC LIMIT 1");
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            next = new Table_Guidances();
                            next.setData(cursor);
                        }
                    }
                } finally {
                    try {
                        if (cursor != null)
                            cursor.close();
                    } catch (Exception e) {
                        return null;
                    }
                }
                if (next == null) {
                    // With nullIfNone true there is no wrap-around, record becomes null and the
                    // method returns null.
                    if (nullIfNone) {
                        next = null;
                    } else {
                        // With nullIfNone false the sequence wraps to the first top-level guidance
                        // with the lowest SHOW_ORDER and, among those, the lowest ID (the order
                        // advancing follows), including ones marked DONE. If there are none,
                        // getAll returns null, and the resulting exception makes this method
                        // return null.
                        ArrayList<Table_Guidances> topLevelGuidances = getAll(ConnecDB, " WHERE " + FIELD_GUIDE_PID + "=0 OR " + FIELD_GUIDE_PID + "='' OR " + FIELD_GUIDE_PID + " IS NULL");
                        next = topLevelGuidances.get(0);
                        for (Table_Guidances s : topLevelGuidances)
                            if (s.getFieldShowOrder() == next.getFieldShowOrder() && s.getID() < next.getID())
                                next = s;
                    }
                }
                record = next;
            }

            if (record != null) {
                // metWithCondition has already saved the row as DONE with flag 'F', so the retry
                // no longer sees it; each failed row drops out of the candidates, and nullIfNone
                // true stops the retry from wrapping back around.
                if (!metWithCondition(ConnecDB, record)) {
                    return getAsCondition(ConnecDB, true, true);
                }

                Table_Guidances child = getChild(ConnecDB, record.getID());
                if (child != null) {
                    // Only the child's ID is attached here, as an int under MORE_DATA.
                    record.getData().putInt("MORE_DATA", child.getID());
                } else if (record.getData().containsKey("MORE_DATA")) {
                    record.getData().remove("MORE_DATA");
                }
            }
            return record;
        } catch (Exception e) {
        }
        // Any exception in the steps above, including one from getAll being null in the
        // wrap-around case, ends here with null.
        return null;
    }

    /**
     * The module is looked up by GUIDE_MODULE_ID, and MIN_RECORDS is passed to its condition
     * check. When the check fails, the DONE mark and 'F' flag are written through saveEx, so only
     * this row is stored. An exception is printed and reported as false.
     */
    public static boolean metWithCondition(DatabaseHandler_Helps ConnecDB, Table_Guidances current) {
        try {
            GuideModuleIDs.Module module = GuideModuleIDs.init().getModule(current.getFieldGuideModuleId());
            if (module != null) {
                if (module.hasCondition(ConnecDB.mContext, current.getFieldMinRecords()))
                    return true;

                // condition no longer holds: mark this guidance as done
                current.setFieldLastAction("DONE");
                current.setFieldCurrentItem("F");
                current.saveEx(ConnecDB);
                return false;
            }
            return true;      // module not specified
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The leading and trailing spaces let the list sit directly between SELECT and FROM. setData
     * reads columns by name, so the order here does not matter.
     */
    public static String getAllFields() {
        String query = " ";
        query += FIELD_ID + "," +
                FIELD_GUIDE_PID + "," +
                FIELD_GUIDE_TYPE + "," +
                FIELD_GUIDE_MODULE + "," +
                FIELD_GUIDE_MODULE_ID + "," +
                FIELD_TITLE + "," +
                FIELD_DESCRIPTION + "," +
                FIELD_SHOW_ORDER + "," +
                FIELD_MIN_RECORDS + "," +
                FIELD_CURRENT_ITEM + "," +
                FIELD_LAST_SHOW + "," +
                FIELD_LAST_ACTION + " ";
        return query;
    }

    /**
     * IF NOT EXISTS leaves an existing table unchanged, and AUTOINCREMENT supplies the IDs that
     * save relies on for inserts.
     */
    public static String getCreateTable() {
        String query = "";
        query += "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FIELD_GUIDE_PID + " INTEGER," +
                FIELD_GUIDE_TYPE + " VARCHAR(20)," +
                FIELD_GUIDE_MODULE + " VARCHAR(20)," +
                FIELD_GUIDE_MODULE_ID + " INTEGER," +
                FIELD_TITLE + " VARCHAR(100)," +
                FIELD_DESCRIPTION + " TEXT," +
                FIELD_SHOW_ORDER + " INTEGER," +
                FIELD_MIN_RECORDS + " INTEGER," +
                FIELD_CURRENT_ITEM + " VARCHAR(1)," +
                FIELD_LAST_SHOW + " DATETIME," +
                FIELD_LAST_ACTION + " VARCHAR(100))"
        ;
        return query;
    }

    /**
     * Returns the two ADD COLUMN statements, for GUIDE_PID and GUIDE_MODULE_ID, as an array in
     * that order.
     */
    public static String[] getUpgrades() {
        String[] dbUpgradeQueries = null;
        ArrayList<String> queries = new ArrayList();
        queries.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_GUIDE_PID + " INTEGER");
        queries.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_GUIDE_MODULE_ID + " INTEGER");

        dbUpgradeQueries = new String[queries.size()];
        dbUpgradeQueries = queries.toArray(dbUpgradeQueries);
        return dbUpgradeQueries;
    }
}
