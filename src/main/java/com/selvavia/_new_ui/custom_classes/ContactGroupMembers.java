/*
 * Loads and saves rows of the contact_group_members table through the inherited Table base, using
 * the shared record and recordsList fields as result holders. Each loader (open, openAll and
 * openChildren) clears both holders first, then builds records from the cursor. Each record gets a
 * MORE_INFO value from getMoreInfo, which is the newest message time found for the member's
 * numbers or token. saveAll replaces a group's rows by deleting them and inserting each record
 * through save, which skips records whose CONTACT_ID is 0. CallSMSPrompt combines openChildren
 * with ContactGroups and Service_SMS to show a dialog of a group's numbers and pass the chosen one
 * to CommunicationUtils.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.firebase.Firebase_InstanceIDService;

public class ContactGroupMembers extends Table {
    /**
     * Log tag built from Class.toString(), so it reads like "class
     * main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers".
     */
    private final String TAG = getClass().toString();
    /**
     * Filled by open and then added to recordsList itself, so a change to this object also changes
     * that list entry; save() with no argument writes this object.
     */
    public final Record record = new Record();
    /**
     * Holds the rows from the latest load. It is cleared at the start of every loader, so a false
     * return leaves it empty unless an exception is thrown partway through reading rows.
     */
    public final ArrayList<Record> recordsList = new ArrayList<>();

    public ContactGroupMembers(Context mContext, SQLiteDatabase Db) {
        // The table name given here becomes the tableName concatenated into every query below.
        super (mContext, Db, "contact_group_members", "ID");
    }

    @Override
    public boolean open(int id) {
        try {
            recordsList.clear();
            record.clear();
            Cursor dbCursor = Db.rawQuery("SELECT ID,GRP_ID,CONTACT_ID,LOOKUP_KEY,DISPLAY_NAME,ALL_NUMBERS,FCM_TOKEN FROM " + tableName + " WHERE ID=?", new String[]{String.valueOf(id)});
            try {
                // The return inside this try still runs the finally block, so the cursor is closed
                // whether or not a row was found.
                if (dbCursor != null && dbCursor.getCount() > 0 && dbCursor.moveToFirst()) {
                    record.ID = dbCursor.getInt(dbCursor.getColumnIndex("ID"));
                    record.GRP_ID = dbCursor.getInt(dbCursor.getColumnIndex("GRP_ID"));
                    record.CONTACT_ID = dbCursor.getInt(dbCursor.getColumnIndex("CONTACT_ID"));
                    record.LOOKUP_KEY = dbCursor.getString(dbCursor.getColumnIndex("LOOKUP_KEY"));
                    record.DISPLAY_NAME = dbCursor.getString(dbCursor.getColumnIndex("DISPLAY_NAME"));
                    record.ALL_NUMBERS = dbCursor.getString(dbCursor.getColumnIndex("ALL_NUMBERS"));
                    record.FCM_TOKEN = dbCursor.getString(dbCursor.getColumnIndex("FCM_TOKEN"));
                    // getMoreInfo runs a second query for this row, so each loaded record costs
                    // one extra lookup.
                    record.MORE_INFO = getMoreInfo(record.ALL_NUMBERS, record.FCM_TOKEN);
                    // Adds the shared field instance rather than a copy, so recordsList.get(0) and
                    // record are the same object.
                    recordsList.add(record);
                } else {
                    return false;
                }
            } finally {
                if (dbCursor != null) dbCursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean openAll() {
        try {
            recordsList.clear();
            record.clear();
            // An empty table returns false with sError untouched, while an exception sets sError;
            // callers can tell the two cases apart only through sError.
            Cursor dbCursor = Db.rawQuery("SELECT ID,GRP_ID,CONTACT_ID,LOOKUP_KEY,DISPLAY_NAME,ALL_NUMBERS,FCM_TOKEN FROM " + tableName + " ORDER BY DISPLAY_NAME", null);
            try {
                if (dbCursor != null && dbCursor.getCount() > 0) {
                    while (dbCursor.moveToNext()) {
                        // This local Record shadows the field, so each row gets its own object and
                        // the field record stays cleared after the load.
                        Record record = new Record();
                        record.ID = dbCursor.getInt(dbCursor.getColumnIndex("ID"));
                        record.GRP_ID = dbCursor.getInt(dbCursor.getColumnIndex("GRP_ID"));
                        record.CONTACT_ID = dbCursor.getInt(dbCursor.getColumnIndex("CONTACT_ID"));
                        record.LOOKUP_KEY = dbCursor.getString(dbCursor.getColumnIndex("LOOKUP_KEY"));
                        record.DISPLAY_NAME = dbCursor.getString(dbCursor.getColumnIndex("DISPLAY_NAME"));
                        record.ALL_NUMBERS = dbCursor.getString(dbCursor.getColumnIndex("ALL_NUMBERS"));
                        record.FCM_TOKEN = dbCursor.getString(dbCursor.getColumnIndex("FCM_TOKEN"));
                        record.MORE_INFO = getMoreInfo(record.ALL_NUMBERS, record.FCM_TOKEN);
                        recordsList.add(record);
                    }
                } else return false;
            } finally {
                if (dbCursor != null) dbCursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
            return false;
        }
        return true;
    }

    public boolean openChildren(int id) {
        return openChildren(String.valueOf(id));
    }

    public boolean openChildren(String ids) {
        try {
            recordsList.clear();
            record.clear();
            // An empty list becomes "0" so the SQL does not end up as IN (). The ids string is
            // concatenated directly into the query, so "3,7" produces GRP_ID IN (3,7).
            ids = ids.equals("") ? "0" : ids;
            Cursor dbCursor = Db.rawQuery("SELECT ID,GRP_ID,CONTACT_ID,LOOKUP_KEY,DISPLAY_NAME,ALL_NUMBERS,FCM_TOKEN FROM " + tableName + " WHERE GRP_ID IN (" + ids + ") ORDER BY DISPLAY_NAME", null);
            try {
                if (dbCursor != null && dbCursor.getCount() > 0) {
                    while (dbCursor.moveToNext()) {
                        Record record = new Record();
                        record.ID = dbCursor.getInt(dbCursor.getColumnIndex("ID"));
                        record.GRP_ID = dbCursor.getInt(dbCursor.getColumnIndex("GRP_ID"));
                        record.CONTACT_ID = dbCursor.getInt(dbCursor.getColumnIndex("CONTACT_ID"));
                        record.LOOKUP_KEY = dbCursor.getString(dbCursor.getColumnIndex("LOOKUP_KEY"));
                        record.DISPLAY_NAME = dbCursor.getString(dbCursor.getColumnIndex("DISPLAY_NAME"));
                        record.ALL_NUMBERS = dbCursor.getString(dbCursor.getColumnIndex("ALL_NUMBERS"));
                        record.FCM_TOKEN = dbCursor.getString(dbCursor.getColumnIndex("FCM_TOKEN"));
                        record.MORE_INFO = getMoreInfo(record.ALL_NUMBERS, record.FCM_TOKEN);
                        recordsList.add(record);
                    }
                } else return false;
            } finally {
                if (dbCursor != null) dbCursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Deletes the group's rows first, then inserts each record in order and stops at the first
     * failed save. Rows inserted before that failure stay, and the deleted rows are not restored.
     * Each inserted row uses the record's own GRP_ID; grpID only selects what is deleted.
     */
    public boolean saveAll(int grpID, ArrayList<Record> membersList) {
        try {
            Db.delete(tableName, "GRP_ID=?", new String[]{String.valueOf(grpID)});
            for (int i = 0; i < membersList.size(); i++) {
                if (!save(membersList.get(i))) return false;
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".saveAll", e.toString());
            return false;
        }
        return true;
    }
    public boolean save() {
        // Writes the shared record field, for example after open has filled it and the caller has
        // edited it.
        return save(record);
    }
    public boolean save(Record record) {
        try {
            // Records with no contact, such as the "Add Member" entry from Record.addable, count
            // as saved without touching the database.
            if (record.CONTACT_ID == 0) return true;
            // Normalises a null token, or the value "l", to "" before storing it, so the check
            // after the insert never sees null.
            record.FCM_TOKEN = record.FCM_TOKEN == null || record.FCM_TOKEN.equals("l") ? "" : record.FCM_TOKEN;
            ContentValues cv = new ContentValues();
            cv.put("GRP_ID", record.GRP_ID);
            cv.put("CONTACT_ID", record.CONTACT_ID);
            cv.put("LOOKUP_KEY", record.LOOKUP_KEY);
            cv.put("DISPLAY_NAME", record.DISPLAY_NAME);
            cv.put("ALL_NUMBERS", record.ALL_NUMBERS);
            cv.put("FCM_TOKEN", record.FCM_TOKEN);
            // ID is not put into the values, so the database assigns it. SQLiteDatabase.insert
            // returns the new row id, or -1 on failure, and that value is stored back into the
            // record.
            record.ID = (int) Db.insert(tableName, "ID", cv);
            // Runs after the insert because tryUpdateFCMToken needs the new row's ID.
            if (record.FCM_TOKEN == null || record.FCM_TOKEN.equals("")) {
                Firebase_InstanceIDService.tryUpdateFCMToken(mContext, record.ID);
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".save", e.toString());
            return false;
        }
        return true;
    }

    public boolean deleteAll(int grpID) {
        // Resets sError first so that a stale message from an earlier call is not left behind
        // after a successful delete.
        clearError();
        try {
            // Deleting zero matching rows is not an error, so an empty group still returns true.
            Db.delete(tableName, "GRP_ID=?", new String[]{String.valueOf(grpID)});
        } catch (Exception e) {
            sError = e.toString();
            Log.e("delete", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Plain row holder. MEMBER_TYPE, MEMBER_SELECTED and MORE_INFO are not written by save.
     */
    public static class Record {
        public int ID = 0;
        public int GRP_ID = 0;
        public int CONTACT_ID = 0;
        public String LOOKUP_KEY = "";
        public String DISPLAY_NAME = "";
        public String ALL_NUMBERS = "F";
        public String FCM_TOKEN = "";
        public String MEMBER_TYPE = "C";
        public boolean MEMBER_SELECTED = true;
        public String MORE_INFO = "";
        /**
         * Resets every field except MEMBER_TYPE and MORE_INFO, and returns this so calls can be
         * chained.
         */
        public Record clear() {
            ID = 0;
            GRP_ID = 0;
            CONTACT_ID = 0;
            LOOKUP_KEY = "";
            DISPLAY_NAME = "";
            ALL_NUMBERS = "F";
            FCM_TOKEN = "";
            MEMBER_SELECTED = true;
            return this;
        }
        /**
         * Copies every field except MEMBER_TYPE, which stays at its default "C" in the new record.
         */
        public static Record from(Record record) {
            Record _record = new Record();
            _record.ID = record.ID;
            _record.GRP_ID = record.GRP_ID;
            _record.CONTACT_ID = record.CONTACT_ID;
            _record.LOOKUP_KEY = record.LOOKUP_KEY;
            _record.DISPLAY_NAME = record.DISPLAY_NAME;
            _record.ALL_NUMBERS = record.ALL_NUMBERS;
            _record.FCM_TOKEN = record.FCM_TOKEN;
            _record.MEMBER_SELECTED = record.MEMBER_SELECTED;
            _record.MORE_INFO = record.MORE_INFO;
            return _record;
        }
        /**
         * Builds a placeholder entry whose CONTACT_ID of 0 makes save skip it. Unlike the default
         * "F", its ALL_NUMBERS is empty.
         */
        public static Record addable(int grpID) {
            Record _record = new Record();
            _record.GRP_ID = grpID;
            _record.CONTACT_ID = 0;
            _record.LOOKUP_KEY = "";
            _record.DISPLAY_NAME = "Add Member";
            _record.ALL_NUMBERS = "";
            _record.FCM_TOKEN = "";
            _record.MEMBER_SELECTED = true;
            return _record;
        }
    }

    /**
     * A type of 1 selects the call title and any other value selects the SMS title; the same type
     * is passed on to communicate. A non-numeric ID makes parseInt throw, and the catch below only
     * logs it, so no dialog appears.
     */
    public static void CallSMSPrompt(final Context context, final String ID, final int type, final String message, final CommunicationUtils.CommunicationListener mListener) {
        try {
            // Sets the static application context and creates the database before the table
            // objects below use ActivityEx.Db.
            ActivityEx.appContext = context.getApplicationContext();
            ActivityEx.createDb(ActivityEx.appContext);
            int iID = Integer.parseInt(ID);
            ContactGroups cgsObj = new ContactGroups(ActivityEx.appContext, ActivityEx.Db);
            ContactGroupMembers cgmsObj = new ContactGroupMembers(ActivityEx.appContext, ActivityEx.Db);
            // The loaded recordsList is not read afterwards. This call only gates the dialog on
            // the group or its child groups having at least one member row.
            if (cgmsObj.openChildren(cgsObj.getChildIDs(iID))) {
                final ArrayList<ContentValues> numberList = Service_SMS.getNumbersFromMembers(ActivityEx.appContext, "", ID);
                // Returns without showing a dialog when Service_SMS yields no numbers.
                if (numberList == null || numberList.size() == 0) return;
                String[] numbersArr = new String[numberList.size()];
                for (int i = 0; i < numberList.size(); i++) {
                    // Each item reads "number - name"; for example, TO_NUMBER "555 0100" and
                    // TO_NAME "Office" give "555 0100 - Office".
                    numbersArr[i] = numberList.get(i).getAsString("TO_NUMBER") + " - " + numberList.get(i).getAsString("TO_NAME");
                }
                new AlertDialog.Builder(context)
                        .setTitle(
                                type == 1 ? R.string.label_callto : R.string.label_smsto
                        )
                        .setItems(numbersArr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // numbersArr was built in numberList order, so the clicked index
                                // picks the matching entry's number, name and token.
                                CommunicationUtils.communicate(
                                        context, type,
                                        numberList.get(which).getAsString("TO_NUMBER"),
                                        "",
                                        numberList.get(which).getAsString("TO_NAME"),
                                        numberList.get(which).getAsString("TO_TOKEN"),
                                        "", "", "", mListener
                                );
                            }
                        })
                        .setNeutralButton(R.string.action_cancel, null)
                        .show();
            }
        } catch (Exception e) {
            // Being static, this method has no sError to set, so a failure leaves only this log
            // line.
            Log.e("CallSMSPrompt", e.toString());
        }
    }

    /**
     * Returns the MSG_TIME of the newest message whose chat includes any of the member's numbers
     * or their token, or "" when nothing matches. A null allNumbers or token throws inside the try
     * and also yields "".
     */
    public String getMoreInfo(String allNumbers, String token) {
        try {
            // numbers are separated by "-x-"; anything after a " - " in an entry is not part of the number
            String[] allNumbersArr = allNumbers.split("-x-");
            ArrayList<String> args = new ArrayList<>();
            for (int i = 0; i < allNumbersArr.length; i++) {
                // For example, "98450 12345 - Mobile-x-080-2222 - Home" yields "98450 12345" and
                // "080-2222" before formatting.
                args.add(String.valueOf(PhoneNumberCleaner.format(allNumbersArr[i].contains(" - ") ? allNumbersArr[i].split(" - ")[0] : allNumbersArr[i])));
            }
            // split drops trailing empty strings, so "-x-" alone splits into an empty array. In
            // that case the raw allNumbers string is used as the single argument.
            if (args.isEmpty()) args.add(allNumbers);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < args.size(); i++) {
                // For two numbers this builds "?,?".
                placeholders.append(i == 0 ? "?" : ",?");
            }
            // The token is appended after the numbers so the argument order matches the IN
            // placeholders followed by the MTOKEN placeholder.
            if (!token.equals("")) args.add(token);
            // Sorting by MSG_TIME descending with LIMIT 1 keeps only the latest time across every
            // number match and the token match.
            String sQry = "SELECT M.MSG_TIME FROM messaging_messages M INNER JOIN messaging_members MM ON MM.CHAT_ID=M.CHAT_ID WHERE MM.MNUMBER IN ("+placeholders+") " +  (token.equals("") ? "" : " OR MM.MTOKEN=? ") + " ORDER BY M.MSG_TIME DESC LIMIT 1";
            Cursor cur = Db.rawQuery(sQry, args.toArray(new String[0]));
            try {
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // Reads the single selected column as text, whatever type it is stored with.
                    return cur.getString(0);
                }
            } finally {
                if (cur != null) cur.close();
            }
        } catch (Exception e) {
            Log.e("getMoreInfo", e.toString());
        }
        return "";
    }
}
