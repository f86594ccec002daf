/*
 * Reads and writes rows of the members table, joined with each member's group name. One shared
 * record holds the member being worked on: open fills it from a single row, the caller edits its
 * fields, and save inserts it when its ID is negative or updates it otherwise. After either write,
 * save hands the row's ID to Motherhood so child care can be started when required. openAll loads
 * all members, or only those with positive IDs, into recordsList and the inherited result list,
 * and openForGroupMembers maps one group's rows into ContactGroupMembers records. Each method
 * catches its exceptions, logs them, keeps the text in sError and reports false or null.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_members.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.Motherhood;

@SuppressWarnings("unused")
public class Members extends Table {
    /**
     * Holds the class's toString text; each log call appends the method name to it as the log tag.
     */
    private final String TAG = this.getClass().toString();

    /**
     * The single record that open fills and save writes; being final, it is reset with clear
     * rather than replaced, so any caller holding it sees each later load.
     */
    public final Record record;
    /**
     * openAll refills this with a new Record per row, while open appends the shared record object
     * itself rather than a copy.
     */
    public final ArrayList<Record> recordsList;

    public Members(Context context, SQLiteDatabase database) {
        // Db, tableName, sError, mContext, ID and recordResultList used below are inherited from
        // this base class, set up with the members table and its ID key column.
        super(context, database, DatabaseMM.TBL_MEMBERS, "ID");
        record = new Record();
        recordsList = new ArrayList<>();
    }

    public String getSelectionSQL() {
        // The LEFT JOIN keeps members whose GRP_ID matches no group, with GRP_NAME then null; the
        // trailing space lets callers append WHERE or ORDER BY text directly.
        return "SELECT M.ID,M.GRP_ID,M.NAME,M.NICKNAME,M.GENDER,M.DOB,M.AGE,M.PHOTO_URI,M.CONTACT_INFO,M.NARRATION,M.HEALTH_INFO," +
                "MG.GRP_NAME,M.HEALTH_ALERTS,M.ALERT_REF1,M.ALERT_REF2,M.ALERT_REF_NO,M.HEALTH_BLOOD_GRP,M.HEALTH_BP_H,M.HEALTH_BP_L,M.HEALTH_BP_ON,M.HEALTH_SUGAR,M.HEALTH_SUGAR_ON," +
                "M.HEALTH_ALLERGIES,M.CONTACT_ID,M.LOOKUP_KEY,M.ALL_NUMBERS,M.FCM_TOKEN " +
                "FROM " + tableName + " M LEFT JOIN " + DatabaseMM.TBL_MEMBER_GROUPS + " MG ON MG.ID=M.GRP_ID ";
    }

    @Override
    public void clear() {
        // Resets the base state, returns the shared record to its cleared defaults and empties
        // recordsList.
        super.clear();
        record.clear();
        recordsList.clear();
    }

    @Override
    public boolean open(int id) {
        Cursor cursor = null;
        try {
            // Clearing first means a missing row leaves record at its defaults with ID -1, which
            // save would then treat as a new member to insert.
            record.clear();
            // The ID is bound as a parameter instead of being concatenated into the SQL text.
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE M.ID=?",
                    new String[]{String.valueOf(id)});
            // At most one row is read, since ID is the table's key column.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                record.GRP_ID = cursor.getInt(cursor.getColumnIndex("GRP_ID"));
                // GRP_NAME comes from the joined groups table and reads as null when the member's
                // group does not exist.
                record.GRP_NAME = cursor.getString(cursor.getColumnIndex("GRP_NAME"));
                record.NAME = cursor.getString(cursor.getColumnIndex("NAME"));
                record.NICKNAME = cursor.getString(cursor.getColumnIndex("NICKNAME"));
                record.GENDER = cursor.getString(cursor.getColumnIndex("GENDER"));
                record.DOB = cursor.getString(cursor.getColumnIndex("DOB"));
                record.AGE = cursor.getInt(cursor.getColumnIndex("AGE"));
                record.PHOTO_URI = cursor.getString(cursor.getColumnIndex("PHOTO_URI"));
                record.CONTACT_INFO = cursor.getString(cursor.getColumnIndex("CONTACT_INFO"));
                record.NARRATION = cursor.getString(cursor.getColumnIndex("NARRATION"));
                record.HEALTH_INFO = cursor.getString(cursor.getColumnIndex("HEALTH_INFO"));

                // save stores this flag as "T" or "F"; a null or any other stored value reads back
                // as false.
                record.HEALTH_ALERTS = "T".equals(cursor.getString(cursor.getColumnIndex("HEALTH_ALERTS")));
                record.ALERT_REF1 = cursor.getString(cursor.getColumnIndex("ALERT_REF1"));
                record.ALERT_REF2 = cursor.getString(cursor.getColumnIndex("ALERT_REF2"));
                record.ALERT_REF_NO = cursor.getString(cursor.getColumnIndex("ALERT_REF_NO"));
                record.HEALTH_BLOOD_GRP = cursor.getString(cursor.getColumnIndex("HEALTH_BLOOD_GRP"));
                record.HEALTH_BP_H = cursor.getInt(cursor.getColumnIndex("HEALTH_BP_H"));
                record.HEALTH_BP_L = cursor.getInt(cursor.getColumnIndex("HEALTH_BP_L"));
                record.HEALTH_BP_ON = cursor.getString(cursor.getColumnIndex("HEALTH_BP_ON"));
                record.HEALTH_SUGAR = cursor.getDouble(cursor.getColumnIndex("HEALTH_SUGAR"));
                record.HEALTH_SUGAR_ON = cursor.getString(cursor.getColumnIndex("HEALTH_SUGAR_ON"));
                record.HEALTH_ALLERGIES = cursor.getString(cursor.getColumnIndex("HEALTH_ALLERGIES"));

                record.CONTACT_ID = cursor.getInt(cursor.getColumnIndex("CONTACT_ID"));
                record.LOOKUP_KEY = cursor.getString(cursor.getColumnIndex("LOOKUP_KEY"));
                record.ALL_NUMBERS = cursor.getString(cursor.getColumnIndex("ALL_NUMBERS"));
                record.FCM_TOKEN = cursor.getString(cursor.getColumnIndex("FCM_TOKEN"));
                // Entries already in recordsList stay, and the appended entry is the same object
                // as record, so later edits to record also change it.
                recordsList.add(record);
                return true;
            }

        } catch (Exception e) {
            // The finally block closes the cursor on every path, including the early return above.
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean openAll(boolean bPositiveIdsOnly) {
        Cursor cursor = null;
        try {
            // Both lists are reset on each call so rows from an earlier load never mix with this
            // one.
            recordsList.clear();
            record.clear();
            recordResultList = new ArrayList<>();
            // Sorting puts the ID 0 row first, then the rest by name and nickname; for rows (5,
            // Ann), (0, Zoe), (3, Bob) the order is Zoe, Ann, Bob. With bPositiveIdsOnly the ID 0
            // row and any negative IDs are left out.
            cursor = Db.rawQuery(getSelectionSQL() + (bPositiveIdsOnly ? " WHERE M.ID>0 " : "") +
                    " ORDER BY CASE M.ID WHEN 0 THEN 0 ELSE 1 END,M.NAME,M.NICKNAME", null);
            // an empty result is reported as failure
            if (cursor != null && cursor.getCount() > 0) {
                // A fresh cursor starts before the first row, so moveToNext visits each row once,
                // starting with the first.
                while (cursor.moveToNext()) {
                    // Each row is also kept as raw column values in the inherited list, in the
                    // same order as recordsList.
                    recordResultList.add(cursorToContentValues(cursor));
                    // A new object per row keeps list entries independent of each other and of the
                    // shared record.
                    Record member = new Record();
                    member.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    member.GRP_ID = cursor.getInt(cursor.getColumnIndex("GRP_ID"));
                    member.GRP_NAME = cursor.getString(cursor.getColumnIndex("GRP_NAME"));
                    member.NAME = cursor.getString(cursor.getColumnIndex("NAME"));
                    member.NICKNAME = cursor.getString(cursor.getColumnIndex("NICKNAME"));
                    member.GENDER = cursor.getString(cursor.getColumnIndex("GENDER"));
                    member.DOB = cursor.getString(cursor.getColumnIndex("DOB"));
                    member.AGE = cursor.getInt(cursor.getColumnIndex("AGE"));
                    member.PHOTO_URI = cursor.getString(cursor.getColumnIndex("PHOTO_URI"));
                    member.CONTACT_INFO = cursor.getString(cursor.getColumnIndex("CONTACT_INFO"));
                    member.NARRATION = cursor.getString(cursor.getColumnIndex("NARRATION"));
                    member.HEALTH_INFO = cursor.getString(cursor.getColumnIndex("HEALTH_INFO"));

                    member.HEALTH_ALERTS = "T".equals(cursor.getString(cursor.getColumnIndex("HEALTH_ALERTS")));
                    member.ALERT_REF1 = cursor.getString(cursor.getColumnIndex("ALERT_REF1"));
                    member.ALERT_REF2 = cursor.getString(cursor.getColumnIndex("ALERT_REF2"));
                    member.ALERT_REF_NO = cursor.getString(cursor.getColumnIndex("ALERT_REF_NO"));
                    member.HEALTH_BLOOD_GRP = cursor.getString(cursor.getColumnIndex("HEALTH_BLOOD_GRP"));
                    member.HEALTH_BP_H = cursor.getInt(cursor.getColumnIndex("HEALTH_BP_H"));
                    member.HEALTH_BP_L = cursor.getInt(cursor.getColumnIndex("HEALTH_BP_L"));
                    member.HEALTH_BP_ON = cursor.getString(cursor.getColumnIndex("HEALTH_BP_ON"));
                    member.HEALTH_SUGAR = cursor.getDouble(cursor.getColumnIndex("HEALTH_SUGAR"));
                    member.HEALTH_SUGAR_ON = cursor.getString(cursor.getColumnIndex("HEALTH_SUGAR_ON"));
                    member.HEALTH_ALLERGIES = cursor.getString(cursor.getColumnIndex("HEALTH_ALLERGIES"));

                    member.CONTACT_ID = cursor.getInt(cursor.getColumnIndex("CONTACT_ID"));
                    member.LOOKUP_KEY = cursor.getString(cursor.getColumnIndex("LOOKUP_KEY"));
                    member.ALL_NUMBERS = cursor.getString(cursor.getColumnIndex("ALL_NUMBERS"));
                    member.FCM_TOKEN = cursor.getString(cursor.getColumnIndex("FCM_TOKEN"));
                    recordsList.add(member);
                }
                return true;
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openAll", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns an empty list when the group has no members and null only when the query throws, so
     * callers can tell the two apart.
     */
    public ArrayList<ContactGroupMembers.Record> openForGroupMembers(int nGroupId) {
        Cursor cursor = null;
        // This local shadows the shared record field, which this method leaves untouched.
        ContactGroupMembers.Record record;
        try {
            ArrayList<ContactGroupMembers.Record> list = new ArrayList<>();
            // nGroupId is an int, so the concatenated text holds only digits and a sign; group 7
            // gives WHERE M.GRP_ID=7.
            cursor = Db.rawQuery(getSelectionSQL() +
                    " WHERE M.GRP_ID=" + String.valueOf(nGroupId) + " " +
                    " ORDER BY CASE M.ID WHEN 0 THEN 0 ELSE 1 END,M.NAME,M.NICKNAME", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    record = new ContactGroupMembers.Record();
                    record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    record.GRP_ID = cursor.getInt(cursor.getColumnIndex("GRP_ID"));
                    // Only NAME becomes the display name; the nickname is not carried over.
                    record.DISPLAY_NAME = cursor.getString(cursor.getColumnIndex("NAME"));
                    record.CONTACT_ID = cursor.getInt(cursor.getColumnIndex("CONTACT_ID"));
                    record.LOOKUP_KEY = cursor.getString(cursor.getColumnIndex("LOOKUP_KEY"));
                    record.ALL_NUMBERS = cursor.getString(cursor.getColumnIndex("ALL_NUMBERS"));
                    record.FCM_TOKEN = cursor.getString(cursor.getColumnIndex("FCM_TOKEN"));
                    // Marks each entry as coming from this members table.
                    record.MEMBER_TYPE = "M";
                    list.add(record);
                }
            }
            // The cursor is still closed by the finally block after this return.
            return list;
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openForGroupMembers", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public boolean save() {
        // Passes zero for both the child birthing program ID and the child sequence number to the
        // child-care step.
        return save(0, 0);
    }

    // Inserts or updates the member, then starts child care for it if required.
    public boolean save(int nChildBirthingProgId, int nChildSeqNo) {
        try {

            // ID is not among the values: on insert the database assigns it, on update it is only
            // the WHERE key. GRP_NAME is not written either, since it is read from the join.
            ContentValues cv = new ContentValues();
            cv.put("GRP_ID", record.GRP_ID);
            cv.put("NAME", record.NAME);
            cv.put("NICKNAME", record.NICKNAME);
            cv.put("GENDER", record.GENDER);
            cv.put("DOB", record.DOB);
            cv.put("AGE", record.AGE);
            cv.put("PHOTO_URI", record.PHOTO_URI);
            cv.put("CONTACT_INFO", record.CONTACT_INFO);
            cv.put("NARRATION", record.NARRATION);
            cv.put("HEALTH_INFO", record.HEALTH_INFO);

            // Written as "T" or "F" so that the "T" test in open and openAll reads the flag back.
            cv.put("HEALTH_ALERTS", record.HEALTH_ALERTS ? "T" : "F");
            cv.put("ALERT_REF1", record.ALERT_REF1);
            cv.put("ALERT_REF2", record.ALERT_REF2);
            cv.put("ALERT_REF_NO", record.ALERT_REF_NO);
            cv.put("HEALTH_BLOOD_GRP", record.HEALTH_BLOOD_GRP);
            cv.put("HEALTH_BP_H", record.HEALTH_BP_H);
            cv.put("HEALTH_BP_L", record.HEALTH_BP_L);
            cv.put("HEALTH_BP_ON", record.HEALTH_BP_ON);
            cv.put("HEALTH_SUGAR", record.HEALTH_SUGAR);
            cv.put("HEALTH_SUGAR_ON", record.HEALTH_SUGAR_ON);
            cv.put("HEALTH_ALLERGIES", record.HEALTH_ALLERGIES);

            cv.put("CONTACT_ID", record.CONTACT_ID);
            cv.put("LOOKUP_KEY", record.LOOKUP_KEY);
            cv.put("ALL_NUMBERS", record.ALL_NUMBERS);
            cv.put("FCM_TOKEN", record.FCM_TOKEN);
            // A negative ID marks a record not yet in the table; Record's initial value and clear
            // both set -1.
            if (record.ID < 0) {
                // SQLiteDatabase.insert returns a long that is -1 on failure. The cast keeps it as
                // an int, and -1 leaves the record still marked as unsaved and returns false.
                ID = (int) Db.insert(tableName, "ID", cv);
                if (ID < 0)
                    return false;
                // Storing the new ID makes the next save on this record update the row instead of
                // inserting another.
                record.ID = ID;
            } else
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(record.ID)});

            Motherhood motherhood = new Motherhood(mContext, Db);
            // Runs after both insert and update, with the row's ID in either case.
            motherhood.startChildCareIfRequired(record.ID, nChildBirthingProgId, nChildSeqNo);
            // True means an insert got its ID and neither the write nor the child-care step threw.
            // The number of rows the update touched is not checked.
            return true;
        } catch (Exception e) {
            // Failures from the write or from the child-care step both end here and return false.
            sError = e.toString();
            Log.e(TAG + ".save", e.toString());
        }
        return false;
    }

    /**
     * Plain holder whose field names match the column names that open, openAll and save read and
     * write.
     */
    static public class Record {
        /**
         * -1 means not yet inserted; save inserts whenever ID is negative.
         */
        public int ID = -1;
        public int GRP_ID = 0;
        public String GRP_NAME = "";
        public String NAME = "";
        public String NICKNAME = "";
        /**
         * Starts empty here, while clear sets it to "Male", so a new Record and a cleared one
         * differ in this field.
         */
        public String GENDER = "";
        public String DOB = "";
        public int AGE = 0;
        public String PHOTO_URI = "";
        public String CONTACT_INFO = "";
        public String NARRATION = "";
        public String HEALTH_INFO = "";

        public boolean HEALTH_ALERTS = false;
        public String ALERT_REF1 = "";
        public String ALERT_REF2 = "";
        public String ALERT_REF_NO = "";
        public String HEALTH_BLOOD_GRP = "";
        /**
         * New and cleared records both start at 120 over 80.
         */
        public int HEALTH_BP_H = 120;
        public int HEALTH_BP_L = 80;
        public String HEALTH_BP_ON = "";
        public double HEALTH_SUGAR = 0;
        public String HEALTH_SUGAR_ON = "";
        public String HEALTH_ALLERGIES = "";

        public int CONTACT_ID = 0;
        public String LOOKUP_KEY = "";
        public String ALL_NUMBERS = "";
        public String FCM_TOKEN = "";

        /**
         * Copies every field one by one; strings are immutable, so sharing them leaves the copy
         * unaffected by later assignments to otherRecord. A null argument throws
         * NullPointerException.
         */
        static public Record from(Record otherRecord) {
            Record newRecord = new Record();
            newRecord.ID = otherRecord.ID;
            newRecord.GRP_ID = otherRecord.GRP_ID;
            newRecord.GRP_NAME = otherRecord.GRP_NAME;
            newRecord.NAME = otherRecord.NAME;
            newRecord.NICKNAME = otherRecord.NICKNAME;
            newRecord.GENDER = otherRecord.GENDER;
            newRecord.DOB = otherRecord.DOB;
            newRecord.AGE = otherRecord.AGE;
            newRecord.PHOTO_URI = otherRecord.PHOTO_URI;
            newRecord.CONTACT_INFO = otherRecord.CONTACT_INFO;
            newRecord.NARRATION = otherRecord.NARRATION;
            newRecord.HEALTH_INFO = otherRecord.HEALTH_INFO;

            newRecord.HEALTH_ALERTS = otherRecord.HEALTH_ALERTS;
            newRecord.ALERT_REF1 = otherRecord.ALERT_REF1;
            newRecord.ALERT_REF2 = otherRecord.ALERT_REF2;
            newRecord.ALERT_REF_NO = otherRecord.ALERT_REF_NO;
            newRecord.HEALTH_BLOOD_GRP = otherRecord.HEALTH_BLOOD_GRP;
            newRecord.HEALTH_BP_H = otherRecord.HEALTH_BP_H;
            newRecord.HEALTH_BP_L = otherRecord.HEALTH_BP_L;
            newRecord.HEALTH_BP_ON = otherRecord.HEALTH_BP_ON;
            newRecord.HEALTH_SUGAR = otherRecord.HEALTH_SUGAR;
            newRecord.HEALTH_SUGAR_ON = otherRecord.HEALTH_SUGAR_ON;
            newRecord.HEALTH_ALLERGIES = otherRecord.HEALTH_ALLERGIES;

            newRecord.CONTACT_ID = otherRecord.CONTACT_ID;
            newRecord.LOOKUP_KEY = otherRecord.LOOKUP_KEY;
            newRecord.ALL_NUMBERS = otherRecord.ALL_NUMBERS;
            newRecord.FCM_TOKEN = otherRecord.FCM_TOKEN;
            return newRecord;
        }

        /**
         * Returns this so a reset can be chained, as in new Record().clear(); the values match the
         * field initializers except for GENDER.
         */
        public Record clear() {
            ID = -1;
            GRP_ID = 0;
            GRP_NAME = "";
            NAME = "";
            NICKNAME = "";
            GENDER = "Male";
            DOB = "";
            AGE = 0;
            PHOTO_URI = "";
            CONTACT_INFO = "";
            NARRATION = "";
            HEALTH_INFO = "";

            HEALTH_ALERTS = false;
            ALERT_REF1 = "";
            ALERT_REF2 = "";
            ALERT_REF_NO = "";
            HEALTH_BLOOD_GRP = "";
            HEALTH_BP_H = 120;
            HEALTH_BP_L = 80;
            HEALTH_BP_ON = "";
            HEALTH_SUGAR = 0;
            HEALTH_SUGAR_ON = "";
            HEALTH_ALLERGIES = "";

            CONTACT_ID = 0;
            LOOKUP_KEY = "";
            ALL_NUMBERS = "";
            FCM_TOKEN = "";
            return this;
        }
    }
}
