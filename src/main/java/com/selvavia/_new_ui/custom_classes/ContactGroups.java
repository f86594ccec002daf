/*
 * Loads, searches and saves contact groups kept in the SQLite table contact_groups, which form a
 * tree through PID. open, openAll and openSearch each clear the shared record and recordsList,
 * then refill recordsList. openChildren and openForNumbers build a WHERE fragment and pass it to
 * openSearch. Every loaded group gets MORE_INFO from getMoreInfo, which costs extra queries per
 * row against contact_group_members and the messaging tables. save writes the shared record back,
 * and the helpers count rows, collect descendant IDs, count members and compute the next
 * GRP_ORDER; errors are logged and turned into false, 0 or an empty string.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class ContactGroups extends Table {
    /**
     * Class.toString gives "class " plus the full class name, so log tags read like "class
     * main.java...ContactGroups.open".
     */
    private final String TAG = this.getClass().toString();

    /**
     * One group row plus view state; LEVEL, HAS_CHILD, EXPANDED and MORE_INFO are filled in by the
     * loaders and are never read from the table.
     */
    public static class Record {
        public int ID = 0;
        public String GRP_NAME = "";
        public String GRP_PASSWORD = "";
        public int GRP_ORDER = 0;
        public int PID = 0;
        public int MYPLACE_ID = 0;
        /**
         * Stored rows keep their READONLY column value here, while addable and selectable put the
         * markers "ADD" and "SELECT" in this field for rows that do not come from the table.
         */
        public String READONLY = "F";
        public int LEVEL = 0;
        public boolean HAS_CHILD = false;
        public boolean EXPANDED = false;
        public String MORE_INFO = "";

        /**
         * Resets every field except MORE_INFO to its default and returns this, so calls can be
         * chained.
         */
        public Record clear() {
            ID = 0;
            GRP_NAME = "";
            GRP_PASSWORD = "";
            GRP_ORDER = 0;
            PID = 0;
            MYPLACE_ID = 0;
            READONLY = "F";
            LEVEL = 0;
            HAS_CHILD = false;
            EXPANDED = false;
            return this;
        }

        /**
         * Builds a synthetic "ADD" row that carries the parent's name, depth and parent ID; it has
         * ID 0 and is never read from the table.
         */
        public static Record addable(int level, int pid, String parentName) {
            Record record = new Record();
            record.GRP_NAME = parentName;
            record.READONLY = "ADD";
            record.LEVEL = level;
            record.PID = pid;

            return record;
        }

        public static Record selectable(int level, int pid, String parentName) {
            Record record = new Record();
            // An empty parentName gives "All Groups", and "Work" gives "All in Work"; a null
            // parentName throws here.
            record.GRP_NAME = "All " + (parentName.equals("") ? "Groups" : ("in " + parentName));
            record.READONLY = "SELECT";
            record.LEVEL = level;
            record.PID = pid;

            return record;
        }

        /**
         * Copies all eleven fields into a new Record; the String fields share their references,
         * which is harmless since strings are immutable.
         */
        public static Record from(Record srcRecord) {
            Record record = new Record();
            record.ID = srcRecord.ID;
            record.GRP_NAME = srcRecord.GRP_NAME;
            record.GRP_PASSWORD = srcRecord.GRP_PASSWORD;
            record.GRP_ORDER = srcRecord.GRP_ORDER;
            record.PID = srcRecord.PID;
            record.MYPLACE_ID = srcRecord.MYPLACE_ID;
            record.READONLY = srcRecord.READONLY;
            record.LEVEL = srcRecord.LEVEL;
            record.HAS_CHILD = srcRecord.HAS_CHILD;
            record.EXPANDED = srcRecord.EXPANDED;
            record.MORE_INFO = srcRecord.MORE_INFO;
            return record;
        }

        /**
         * Includes the view-only fields LEVEL, HAS_CHILD, EXPANDED and MORE_INFO; save builds its
         * own narrower ContentValues and does not use this.
         */
        public ContentValues get() {
            ContentValues cv = new ContentValues();
            cv.put("ID", ID);
            cv.put("GRP_NAME", GRP_NAME);
            cv.put("GRP_PASSWORD", GRP_PASSWORD);
            cv.put("GRP_ORDER", GRP_ORDER);
            cv.put("PID", PID);
            cv.put("MYPLACE_ID", MYPLACE_ID);
            cv.put("READONLY", READONLY);
            cv.put("LEVEL", LEVEL);
            cv.put("HAS_CHILD", HAS_CHILD);
            cv.put("EXPANDED", EXPANDED);
            cv.put("MORE_INFO", MORE_INFO);
            return cv;
        }
    }

    /**
     * A single shared instance that every loader clears; open adds this same object to
     * recordsList, so editing one changes the other.
     */
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<>();

    public ContactGroups(Context context, SQLiteDatabase Db) {
        // Passes the table name and key column to Table, which supplies tableName, Db, ID and
        // sError used below.
        super(context, Db, "contact_groups", "ID");
    }

    /**
     * Counts every row by fetching all IDs; any failure, including one while closing the cursor,
     * reports 0.
     */
    public int getRecordCount() {
        Cursor cur = null;
        int count = 0;

        try {
            String sql = "SELECT ID FROM " + tableName;
            cur = Db.rawQuery(sql, null);
            if (cur != null) {
                count = cur.getCount();
            }
        } catch (Exception e) {
            count = 0;
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                    count = 0;
                }
            }
        }

        return count;
    }

    @Override
    public boolean open(int ID) {
        boolean success = false;

        Cursor cur = null;
        try {
            recordsList.clear();
            record.clear();

            String sql = "SELECT ID,GRP_NAME,GRP_PASSWORD,GRP_ORDER,PID,MYPLACE_ID,READONLY FROM contact_groups WHERE ID=?";
            cur = Db.rawQuery(sql, new String[]{String.valueOf(ID)});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        // LEVEL stays at the 0 set by clear, since a single-row load has no tree
                        // depth.
                        record.ID = cur.getInt(cur.getColumnIndex("ID"));
                        record.GRP_NAME = cur.getString(cur.getColumnIndex("GRP_NAME"));
                        record.GRP_PASSWORD = cur.getString(cur.getColumnIndex("GRP_PASSWORD"));
                        record.GRP_ORDER = cur.getInt(cur.getColumnIndex("GRP_ORDER"));
                        record.PID = cur.getInt(cur.getColumnIndex("PID"));
                        record.MYPLACE_ID = cur.getInt(cur.getColumnIndex("MYPLACE_ID"));
                        record.READONLY = cur.getString(cur.getColumnIndex("READONLY"));

                        record.HAS_CHILD = false;
                        record.EXPANDED = false;
                        record.MORE_INFO = getMoreInfo(record.ID);

                        recordsList.add(record);
                        success = true;
                    }
                }
            }
        }catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception e) {
                sError = e.toString();
                Log.e(TAG + ".open", e.toString());
                // A return inside finally overrides the try block's result, so a failed close
                // makes the call return false even after a row was loaded.
                return false;
            }
        }
        return success;
    }

    @Override
    public boolean openAll() {
        boolean success = false;

        Cursor cur = null;
        try {
            recordsList.clear();
            record.clear();

            String sql = "SELECT ID,GRP_NAME,GRP_PASSWORD,GRP_ORDER,MYPLACE_ID,PID,READONLY FROM contact_groups ORDER BY GRP_ORDER,GRP_NAME";
            cur = Db.rawQuery(sql, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        Record _Rec = new Record();

                        _Rec.ID = cur.getInt(cur.getColumnIndex("ID"));
                        _Rec.GRP_NAME = cur.getString(cur.getColumnIndex("GRP_NAME"));
                        _Rec.GRP_PASSWORD = cur.getString(cur.getColumnIndex("GRP_PASSWORD"));
                        _Rec.GRP_ORDER = cur.getInt(cur.getColumnIndex("GRP_ORDER"));
                        _Rec.PID = cur.getInt(cur.getColumnIndex("PID"));
                        _Rec.MYPLACE_ID = cur.getInt(cur.getColumnIndex("MYPLACE_ID"));
                        _Rec.READONLY = cur.getString(cur.getColumnIndex("READONLY"));
                        _Rec.HAS_CHILD = false;
                        _Rec.EXPANDED = false;
                        // Runs two more queries per group, so the cost grows with the number of
                        // groups.
                        _Rec.MORE_INFO = getMoreInfo(_Rec.ID);

                        recordsList.add(_Rec);

                        success = true;
                    }
                }
            }
        }catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception e) {
                sError = e.toString();
                Log.e(TAG + ".open", e.toString());
                return false;
            }
        }
        return success;
    }

    /**
     * Loads the direct children of pid by appending a PID test to filter, so filter must be empty
     * or begin with " AND ".
     */
    public boolean openChildren(int pid, int level, String filter, String searchText, int searchMode) {
        try {
            // pid 5 gives " AND (CG.PID=5) ", while pid 0 gives " AND (CG.PID=0 OR CG.PID IS NULL)
            // ", so top-level groups match whether their PID is 0 or NULL.
            String whereText = filter + " AND (CG.PID=" + pid + (pid > 0 ? "" : " OR CG.PID IS NULL") + ") ";
            return openSearch(whereText, level, searchText, searchMode);

        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openChildren", e.toString());
            return false;
        }
    }

    /**
     * Searches across all groups, because a groupID of 0 adds no group condition.
     */
    public boolean openForNumbers(String filterNumber) {
        return this.openForNumbers(filterNumber, 0);
    }

    public boolean openForNumbers(String filterNumber, int groupID) {
        if (filterNumber != null) {
            // Escape quotes so the number cannot break out of the SQL literals
            filterNumber = filterNumber.replace("'", "''");
        }

        // Match the number anywhere in the dash-separated ALL_NUMBERS list
        String filterNumberText = (TextUtils.isEmpty(filterNumber) ? "" :
                " AND (GM.ALL_NUMBERS LIKE '" + filterNumber + "-%' OR " +
                        " GM.ALL_NUMBERS LIKE '" + filterNumber + " -%' OR " +
                        " GM.ALL_NUMBERS LIKE '%-" + filterNumber + "' OR " +
                        " GM.ALL_NUMBERS LIKE '%- " + filterNumber + "' OR " +
                        " GM.ALL_NUMBERS LIKE '%-" + filterNumber + "-%' OR " +
                        " GM.ALL_NUMBERS LIKE '%- " + filterNumber + " -%' OR " +
                        " GM.ALL_NUMBERS LIKE '%- " + filterNumber + "-%'OR " +
                        "  GM.ALL_NUMBERS LIKE '%- " + filterNumber + "-%' OR " +
                        " GM.ALL_NUMBERS LIKE '%0" + filterNumber + "%'OR " +
                        "  GM.ALL_NUMBERS LIKE '%+91" + filterNumber + "%' OR " +
                        " GM.ALL_NUMBERS='" + filterNumber + "' ) ");

        // Only a positive groupID narrows the result to that group, for example " AND CG.ID='12'
        // "; with no number and no group, whereText is empty and openSearch lists every group.
        String filterGroupText = (groupID > 0 ? " AND CG.ID='" + groupID + "' " : "");

        String whereText = filterNumberText + filterGroupText;

        // Runs at level 0, with no free-text search and mode 0.
        return openSearch(whereText, 0, "", 0);
    }

    /**
     * Core loader: filter is an SQL fragment of " AND ..." clauses, while searchText and mode go
     * to QueryMaker, whose SQL comes from generateSearchSQL(mode).
     */
    public boolean openSearch(String filter, int level, String searchText, int mode) {
        boolean success = false;

        Cursor cur = null;
        try {
            recordsList.clear();
            record.clear();

            // The "1=1" prefix lets filter start with AND; an empty filter adds no WHERE clause at
            // all.
            String where = TextUtils.isEmpty(filter)? "" : " WHERE 1=1 " + filter;

            QueryMaker queryMaker = new QueryMaker(null, Db);

            queryMaker
                    .select("CG.ID,CG.GRP_NAME,CG.GRP_PASSWORD,CG.GRP_ORDER,CG.PID,CG.MYPLACE_ID,CG.READONLY")
                    .from("contact_groups CG ")
                    .join("LEFT JOIN contact_group_members GM  ON GM.GRP_ID=CG.ID ")
                    .filter(searchText)
                    .where(where)
                    .groupBy("CG.ID")
                    .orderBy((TextUtils.isEmpty(searchText) ? "GRP_ORDER,GRP_NAME" : "GRP_NAME"), "ASC")
                    .filterFields("(" + "IFNULL(" + "CG.ID,CG.GRP_NAME,CG.GRP_PASSWORD,CG.GRP_ORDER,CG.PID,CG.MYPLACE_ID,CG.READONLY".replace(",", ",'')||' '||IFNULL(") + ",''))");

            cur = Db.rawQuery(queryMaker.generateSearchSQL(mode), null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        Record _Rec = new Record();

                        _Rec.ID = cur.getInt(cur.getColumnIndex("ID"));
                        _Rec.GRP_NAME = cur.getString(cur.getColumnIndex("GRP_NAME"));
                        _Rec.GRP_PASSWORD = cur.getString(cur.getColumnIndex("GRP_PASSWORD"));
                        _Rec.GRP_ORDER = cur.getInt(cur.getColumnIndex("GRP_ORDER"));
                        _Rec.PID = cur.getInt(cur.getColumnIndex("PID"));
                        _Rec.MYPLACE_ID = cur.getInt(cur.getColumnIndex("MYPLACE_ID"));
                        _Rec.READONLY = cur.getString(cur.getColumnIndex("READONLY"));

                        // Every row gets the caller's level, since all rows from one query are
                        // treated as siblings at the same depth.
                        _Rec.LEVEL = level;
                        _Rec.HAS_CHILD = false;
                        _Rec.EXPANDED = false;
                        _Rec.MORE_INFO = getMoreInfo(_Rec.ID);

                        recordsList.add(_Rec);

                        success = true;
                    }
                }
            }
        }catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openSearch", e.toString());
            return false;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception e) {
                sError = e.toString();
                Log.e(TAG + ".openSearch", e.toString());
                return false;
            }
        }
        return success;
    }

    /**
     * Inserts the shared record when its ID is 0 or below, and updates the row with that key
     * otherwise.
     */
    public boolean save() {
        boolean success = false;

        try {
            ContentValues cv = new ContentValues();
            cv.put("GRP_NAME", record.GRP_NAME);
            cv.put("GRP_PASSWORD", record.GRP_PASSWORD);
            cv.put("GRP_ORDER", record.GRP_ORDER);
            cv.put("PID", record.PID);
            cv.put("MYPLACE_ID", record.MYPLACE_ID);
            cv.put("READONLY", record.READONLY);
            cv.put("GRP_NAME", record.GRP_NAME);
            if (record.ID > 0) {
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(record.ID)});
            } else {
                // SQLiteDatabase.insert returns -1 on failure; the new row ID goes into the
                // inherited ID field, and record.ID is left unchanged.
                ID = (int) Db.insert(tableName, "ID", cv);
                if (ID == -1) return false;
            }
            success = true;
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".save", e.toString());
            return false;
        }

        return success;
    }

    /**
     * Returns lngPID followed by every descendant ID, depth first and comma separated; for
     * example, if 1 has children 2 and 3 and 2 has child 4, the result is "1,2,4,3".
     */
    public String getChildIDs(int lngPID) {
        String groups = String.valueOf(lngPID);

        Cursor cur = null;
        try {
            String sql = "SELECT ID FROM " + tableName + " WHERE PID=" + String.valueOf(lngPID);
            cur = Db.rawQuery(sql, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        // groups already starts with lngPID, so the empty check never applies and
                        // a comma always goes in front of the child's result.
                        groups += (groups.equals("") ? "" : ",") + getChildIDs(cur.getInt(0));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return groups;
    }

    /**
     * groups is a comma-separated ID list, such as the one from getChildIDs; an empty list, or any
     * error including a null list, gives 0.
     */
    public int getMemberCount(String groups) {
        int cnt = 0;

        Cursor curChild = null;

        try {
            if (groups.equals("")) return cnt;

            // The list is pasted straight into IN (...), so it must contain only numeric IDs.
            String strSQL = "SELECT ID FROM contact_group_members " +
                    "WHERE GRP_ID IN (" + groups + ")";

            curChild = Db.rawQuery(strSQL, null);
            if (curChild != null) {
                if (curChild.getCount() > 0) {
                    cnt = curChild.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (curChild != null) curChild.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cnt;
    }

    /**
     * Joins the Intent's "ID" and "NAME" extras, for example 7 and "Family" into "7:Family";
     * missing extras give "0:null", and a null Intent gives "".
     */
    public static String getAttachedID(Intent data) {
        String strAttachedID = "";
        if (data != null) {
            try {
                strAttachedID = data.getIntExtra("ID", 0) + ":" + data.getStringExtra("NAME");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strAttachedID;
    }

    /**
     * Gives 100 more than the highest GRP_ORDER among the children of lngPID, for example 300
     * becomes 400; on error it gives 100.
     */
    public int lastOrder(int lngPID) {
        int lastOrder = 100;

        Cursor cur = null;
        try {
            String sql = "SELECT MAX(GRP_ORDER) GRP_ORDER FROM contact_groups WHERE PID=" + String.valueOf(lngPID);

            cur = Db.rawQuery(sql, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        int iOrder = cur.getInt(cur.getColumnIndex("GRP_ORDER"));
                        lastOrder += iOrder;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lastOrder;
    }

    /**
     * Returns the newest MSG_TIME among chats involving any member of the group, or "" if there
     * is none or on error.
     */
    public String getMoreInfo(int groupID) {
        String moreInfo = "";

        Cursor cur = null;
        Cursor curCall = null;
        try {
            String sql = "SELECT ALL_NUMBERS,FCM_TOKEN FROM contact_group_members WHERE GRP_ID=" + String.valueOf(groupID);

            String tokens = "";
            String numbers = "";

            cur = Db.rawQuery(sql, null);
            // A group without members has no message time
            if (cur == null || cur.getCount() == 0) return moreInfo;

            while (cur.moveToNext()) {
                // ALL_NUMBERS holds entries separated by "-x-". Each entry may carry a " - " suffix,
                // and only the part before the first " - " is kept. numbers collects these quoted
                // phone numbers for MNUMBER.
                String[] mobiles = cur.getString(0).split("-x-");
                for (int i = 0; i < mobiles.length; i++) {
                    // For "12345 - Home-x-67890", the parts passed to PhoneNumberCleaner.format
                    // are "12345" and "67890", and each result is quoted by sqlEscapeString before
                    // it joins numbers.
                    numbers += (numbers.equals("") ? "" : ",") + DatabaseUtils.sqlEscapeString(String.valueOf(PhoneNumberCleaner.format((mobiles[i].contains(" - ") ? mobiles[i].split(" - ")[0] : mobiles[i]))));
                }

                // tokens collects the quoted FCM tokens for MTOKEN, skipping empty ones.
                tokens += (cur.getString(1).equals("") ? "" : (tokens.equals("") ? "" : ",") + DatabaseUtils.sqlEscapeString(cur.getString(1)));
            }

            // Chats are also matched by token when any member has an FCM token, so either a number
            // or a token is enough to count.
            String cond = tokens.equals("") ? "" : (" OR MM.MTOKEN IN(" + tokens + ") ");

            sql = "SELECT M.MSG_TIME FROM messaging_messages M INNER JOIN messaging_chats MC ON MC.ID=M.CHAT_ID " +
                    "INNER JOIN messaging_members MM ON MM.CHAT_ID=M.CHAT_ID " +
                    "WHERE MM.MNUMBER IN (" + numbers + ") " + cond + " ORDER BY M.MSG_TIME DESC LIMIT 1";

            // Only the first row is read, the newest MSG_TIME, because of ORDER BY ... DESC LIMIT
            // 1.
            curCall = Db.rawQuery(sql, null);
            if (curCall != null && curCall.getCount() > 0) {
                if (curCall.moveToFirst()) moreInfo = curCall.getString(0);
            }
        } catch (Exception e) {
            Log.e("getMoreInfo", e.toString());
        } finally {
            try {
                // curCall is closed before cur, and a failure while closing is only logged, so the
                // method still returns moreInfo.
                if (curCall != null) curCall.close();
                if (cur != null) cur.close();
            } catch (Exception e) {
                Log.e("getMoreInfo", e.toString());
            }
        }
        return moreInfo;
    }
}
