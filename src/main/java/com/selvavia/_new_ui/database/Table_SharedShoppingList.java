/*
 * Maps rows of the shopping_list_shared table onto a mutable record object. The lookup methods
 * build a WHERE suffix, run one SELECT and copy the first matching row into this instance's public
 * fields, while getAll builds a new instance for each row. set() writes the fields back, inserting
 * when ID is 0 and updating that row otherwise. updateShoppingIf walks the share rows of one
 * shopping list and marks the eligible ones as changed, stamping them with the owner's phone and
 * name from Settings. It then either asks the user or goes straight on to start
 * NetworkChangeReceiver processing, and runs the callback. getShareInfo builds a short label from
 * the joined contacts table, and the static helpers supply the create, upgrade and data-fix SQL.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SharedShoppingList extends Table {
    public static final String TABLE = "shopping_list_shared";

    public Table_SharedShoppingList(Context context, SQLiteDatabase db) {
        super(context, db, TABLE, "ID");
        DATA_VERSION = 0;
    }

    /**
     * Row version counter that updateShoppingIf raises by one when it marks the row changed, and
     * again when the user confirms sending.
     */
    public int DATA_VERSION = 0;
    public int ID = 0;
    public int SHOPPING_ID = 0;
    public int GLOBAL_ID = 0;

    public String SENT_BY = "";
    public String SENT_BY_NAME = "";
    public String SENT_ON = "";

    public String LAST_SENT_BY = "";
    public String LAST_SENT_BY_NAME = "";
    public String LAST_SENT = "";

    public boolean SEND_ONLY = false;
    /**
     * Values used in this class: "P" is pending and is what getAll(true) selects, "D" is written
     * when a row is marked changed, and "U" makes updateShoppingIf skip the row.
     */
    public String ISSENT = "P"; // Send state, stored in the SENT column

    /**
     * Copies the cursor's current row into the fields, so the cursor must hold every column named
     * here, as both SELECTs in this class do. SEND_ONLY is stored as "T"/"F" text, so any other
     * value, including null, reads as false.
     */
    private void set(Cursor cursor) {
        if (cursor != null) {
            ID = cursor.getInt(cursor.getColumnIndex("ID"));
            SHOPPING_ID = cursor.getInt(cursor.getColumnIndex("SHOPPING_ID"));
            GLOBAL_ID = cursor.getInt(cursor.getColumnIndex("GLOBAL_ID"));

            SENT_BY = cursor.getString(cursor.getColumnIndex("SENT_BY"));
            SENT_BY_NAME = cursor.getString(cursor.getColumnIndex("SENT_BY_NAME"));
            SENT_ON = cursor.getString(cursor.getColumnIndex("SENT_ON"));

            LAST_SENT_BY = cursor.getString(cursor.getColumnIndex("LAST_SENT_BY"));
            LAST_SENT_BY_NAME = cursor.getString(cursor.getColumnIndex("LAST_SENT_BY_NAME"));
            LAST_SENT = cursor.getString(cursor.getColumnIndex("LAST_SENT"));

            SEND_ONLY = TextUtils.equals("T", cursor.getString(cursor.getColumnIndex("SEND_ONLY")));
            ISSENT = cursor.getString(cursor.getColumnIndex("SENT"));

            DATA_VERSION = cursor.getInt(cursor.getColumnIndex("DATA_VERSION"));
        }
    }

    /**
     * Loads one row by primary key into this instance; when nothing matches it returns false and
     * leaves the fields as they were.
     */
    public boolean get(int ID) {
        String where = " AND ID='" + String.valueOf(ID) + "' ";
        return getBy(where);
    }

    /**
     * With isSender true, the match is narrowed to rows whose SENT_BY equals this device's own
     * "P_PHONE" setting, run through PhoneNumberCleaner first; with false, any sender's row for
     * the shopping list is loaded.
     */
    public boolean getBySID(int SHOPPING_ID, boolean isSender) {
        String where = " AND SHOPPING_ID='" + String.valueOf(SHOPPING_ID) + "' ";
        String SENT_BY = isSender ? Settings.getString(mContext, Db, "P_PHONE") : "";
        if (isSender) {
            SENT_BY = PhoneNumberCleaner.format(SENT_BY);
        }
        where += isSender ? " AND SENT_BY='" + SENT_BY + "' " : "";
        return getBy(where);
    }

    public boolean getByGID(int GLOBAL_ID) {
        String where = " AND GLOBAL_ID='" + String.valueOf(GLOBAL_ID) + "' ";
        return getBy(where);
    }

    /**
     * The where text is appended after "WHERE ID>0", so it must start with " AND". Values are
     * concatenated into the SQL text. When several rows match, only the first is read. It returns
     * true only when a row was copied, and any exception, such as a malformed fragment, gives
     * false.
     */
    public boolean getBy(String where) {
        try {
            Cursor cursor = Db.rawQuery("SELECT ID,SHOPPING_ID,GLOBAL_ID,SENT_BY,SENT_BY_NAME,SENT_ON, LAST_SENT_BY,LAST_SENT_BY_NAME,LAST_SENT,SEND_ONLY,SENT,DATA_VERSION FROM " + tableName + " WHERE ID>0 " + where, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst())
                        set(cursor);
                    else
                        return false;
                } finally {
                    cursor.close();
                }
                // Reached only after a row was copied, with the cursor already closed by the
                // finally block.
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * true keeps only rows whose SENT flag is "P", for example rows reset by the confirm dialog
     * below; false returns every row.
     */
    public ArrayList<Table_SharedShoppingList> getAll(boolean onlyPending) {
        String where = onlyPending ? " AND SENT='P' " : "";
        return getAll(where);
    }

    public ArrayList<Table_SharedShoppingList> getAll(String where) {
        return getAll(where, "ID ASC");
    }

    /**
     * A null or empty order falls back to "ID ASC", and where follows the same " AND ..." rule as
     * getBy. Each row becomes a new instance on this instance's context and database. The result
     * is never null: on an exception it holds whatever rows were read before the failure.
     */
    public ArrayList<Table_SharedShoppingList> getAll(String where, String order) {
        if (TextUtils.isEmpty(order))
            order = "ID ASC";

        ArrayList<Table_SharedShoppingList> arrayItems = new ArrayList<Table_SharedShoppingList>();
        try {
            Cursor cursor = Db.rawQuery("SELECT ID,SHOPPING_ID,GLOBAL_ID,SENT_BY,SENT_BY_NAME,SENT_ON, LAST_SENT_BY,LAST_SENT_BY_NAME,LAST_SENT,SEND_ONLY,SENT,DATA_VERSION FROM " + tableName + " WHERE ID > 0 " + where + " ORDER BY " + order, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // The cursor starts before the first row, so moveToNext visits each row
                        // once, including the first.
                        while (cursor.moveToNext()) {
                            Table_SharedShoppingList item = new Table_SharedShoppingList(mContext, Db);
                            item.set(cursor);
                            arrayItems.add(item);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            return arrayItems;
        }
        return arrayItems;
    }

    /**
     * ID is reset to 0, so set() always inserts a new row, even when this instance was loaded from
     * an existing one.
     */
    public boolean set(int SHOPPING_ID, int GLOBAL_ID, String SENT_BY, String SENT_BY_NAME, String SENT_ON, String LAST_SENT_BY, String LAST_SENT_BY_NAME, String LAST_SENT, boolean SEND_ONLY, String ISSENT, int DATA_VERSION) {
        this.ID = 0;
        this.SHOPPING_ID = SHOPPING_ID;
        this.GLOBAL_ID = GLOBAL_ID;
        this.SENT_BY = SENT_BY;
        this.SENT_BY_NAME = SENT_BY_NAME;
        this.SENT_ON = SENT_ON;
        this.LAST_SENT_BY = LAST_SENT_BY;
        this.LAST_SENT_BY_NAME = LAST_SENT_BY_NAME;
        this.LAST_SENT = LAST_SENT;
        this.SEND_ONLY = SEND_ONLY;
        this.ISSENT = ISSENT;
        this.DATA_VERSION = DATA_VERSION;
        return this.set();
    }

    /**
     * SHOPPING_ID is only written on insert, so changing it on a loaded row does not reach the
     * database. After an insert, ID holds the new rowid. SQLiteDatabase.insert reports failure by
     * returning -1 rather than throwing, and that value then lands in ID.
     */
    public boolean set() {
        try {
            ContentValues content = new ContentValues();
            content.put("GLOBAL_ID", GLOBAL_ID);
            content.put("SENT_BY", SENT_BY);
            content.put("SENT_BY_NAME", SENT_BY_NAME);
            content.put("SENT_ON", SENT_ON);
            content.put("LAST_SENT_BY", LAST_SENT_BY);
            content.put("LAST_SENT_BY_NAME", LAST_SENT_BY_NAME);
            content.put("LAST_SENT", LAST_SENT);
            content.put("SEND_ONLY", SEND_ONLY ? "T" : "F");
            content.put("SENT", ISSENT);
            content.put("DATA_VERSION", DATA_VERSION);

            if (ID == 0) {
                content.put("SHOPPING_ID", SHOPPING_ID);
                ID = (int) Db.insert(tableName, keyField, content);
            } else
                Db.update(tableName, content, "ID=?", new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the row with the current ID and returns false only on an exception, not when no row
     * matched.
     */
    public boolean remove() {
        try {
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes every share row of the given shopping list; the rows of
     * shopping_list_shared_contacts are left as they are.
     */
    public boolean removeAll(int SHOPPING_ID) {
        try {
            Db.delete(tableName, "SHOPPING_ID=?", new String[]{String.valueOf(SHOPPING_ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same as the full overload with dirty set to true.
     */
    public static void updateShoppingIf(Context mContext, SQLiteDatabase Db, int SHOPPING_ID, boolean confirm, Runnable callBack) {
        updateShoppingIf(mContext, Db, SHOPPING_ID, true, confirm, callBack);
    }

    /**
     * The callback runs when no row qualifies, right after processing when confirm is false, from
     * the "later" button, after the "send now" work succeeds, and from the outer catch.
     */
    public static void updateShoppingIf(Context mContext, SQLiteDatabase Db, int SHOPPING_ID, boolean dirty, boolean confirm, Runnable callBack) {
        try {
            boolean hasUpdates = false;
            ArrayList<Integer> updatedIds = new ArrayList<Integer>();

            Table_SharedShoppingList sharedList = new Table_SharedShoppingList(mContext, Db);
            ArrayList<Table_SharedShoppingList> list = sharedList.getAll(" AND SHOPPING_ID='" + SHOPPING_ID + "' ");
            if (list != null && list.size() > 0) {
                // The owner's phone and name are read once and stamped onto every row marked
                // below.
                String SENT_BY = Settings.getString(mContext, Db, "P_PHONE");
                SENT_BY = PhoneNumberCleaner.format(SENT_BY);
                String SENT_BY_NAME = Settings.getString(mContext, Db, "P_FULLNAME");
                for (Table_SharedShoppingList shop : list) {
                    // Remove the stored JSON file of this share.
                    String JPath = "pr_" + shop.GLOBAL_ID + ".json";
                    File mfile = new File(mContext.getFilesDir(), JPath);
                    if (mfile.exists())
                        mfile.delete();

                    if (shop.SEND_ONLY)
                        continue;

                    if (TextUtils.equals("U", shop.ISSENT))
                        continue;

                    // With dirty false, qualifying rows are left unchanged but still collected, so
                    // the dialog or processing below still happens.
                    if (dirty) {
                        shop.ISSENT = "D";
                        shop.LAST_SENT_BY = SENT_BY;
                        shop.LAST_SENT_BY_NAME = SENT_BY_NAME;
                        shop.LAST_SENT = DateUtils.getDateTimeStr();
                        // Example: a row at version 3 is saved as 4 here, and becomes 5 if the
                        // user then picks "send now".
                        shop.DATA_VERSION += 1;
                        shop.set();
                    }
                    updatedIds.add(shop.ID);
                    hasUpdates = true;
                }
            }

            // True when at least one row passed both skip checks.
            if (hasUpdates) {
                if (confirm) {
                    // The dialog cannot be cancelled, so the user must pick one of the two
                    // buttons. mContext has to be able to show a dialog.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_confirm)
                            .setMessage(R.string.msg_send_updated_shopping_list_to_server)
                            .setCancelable(false)
                            .setPositiveButton(R.string.action_send_now, (dialog, which) -> {
                                try {
                                    // Each collected row is reloaded by ID and flipped back to
                                    // "P", so getAll(true) returns it as pending again. A row
                                    // deleted in the meantime fails get and is skipped.
                                    Table_SharedShoppingList tbSend = new Table_SharedShoppingList(mContext, Db);
                                    for (int i = 0; i < updatedIds.size(); i++) {
                                        if (tbSend.get(updatedIds.get(i))) {
                                            tbSend.ISSENT = "P";
                                            tbSend.LAST_SENT = DateUtils.getDateTimeStr();
                                            tbSend.DATA_VERSION += 1;
                                            tbSend.set();
                                        }
                                    }

                                    NetworkChangeReceiver.PROCESSING_IN_PR_BG = false;
                                    NetworkChangeReceiver.process(mContext);

                                    if (callBack != null) {
                                        callBack.run();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            })
                            .setNegativeButton(R.string.action_later, (dialog, which) -> {
                                // Choosing "later" leaves the marked rows in state "D" and skips
                                // the network processing.
                                if (callBack != null) {
                                    callBack.run();
                                }
                            })
                            .show();
                } else {
                    // Without confirmation, the rows keep the state set above ("D" when dirty) and
                    // processing starts at once.
                    NetworkChangeReceiver.PROCESSING_IN_PR_BG = false;
                    NetworkChangeReceiver.process(mContext);
                    if (callBack != null) {
                        callBack.run();
                    }
                }
            } else {
                if (callBack != null) {
                    callBack.run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.run();
            }
        }
    }

    /**
     * Lists the selected contacts of this shopping list's shares, excluding selfPhone, grouping by
     * number so duplicates count once and sorting by name. Example: Ann, Bob and Cid give "Ann + 2
     * more". With no such contact it returns "From " plus the first share row's sender name, or ""
     * when no share row exists or an exception occurs.
     */
    public static String getShareInfo(SQLiteDatabase Db, int Shopping_id, String selfPhone) {
        try {
            String shareinfo = "";
            Cursor cursor = Db.rawQuery("SELECT c.DISPLAY_NAME FROM shopping_list_shared_contacts c INNER JOIN shopping_list_shared s ON s.ID=c.SHARE_ID AND s.SHOPPING_ID=c.SHOPPING_ID WHERE c.SHOPPING_ID=" + Shopping_id + " AND c.NUMBER<>? AND c.SELECTED='T'  GROUP BY C.NUMBER ORDER BY c.DISPLAY_NAME", new String[]{String.valueOf(selfPhone)});
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    shareinfo = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
                    if (cursor.getCount() > 1) {
                        shareinfo = shareinfo + " + " + (cursor.getCount() - 1) + " more";
                    }
                } else {
                    // No other contacts: show who sent the list
                    Cursor senderCursor = Db.rawQuery("SELECT SENT_BY_NAME FROM shopping_list_shared WHERE SHOPPING_ID=" + Shopping_id, null);
                    try {
                        if (senderCursor != null && senderCursor.getCount() > 0 && senderCursor.moveToFirst()) {
                            shareinfo = "From " + senderCursor.getString(senderCursor.getColumnIndex("SENT_BY_NAME"));
                        } else {
                            shareinfo = "";
                        }
                    } finally {
                        if (senderCursor != null)
                            senderCursor.close();
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return shareinfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * SEND_ONLY and SENT are stored as one-character flags that set() writes as "T"/"F" and as the
     * ISSENT value.
     */
    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SHOPPING_ID INTEGER," +
                "GLOBAL_ID INTEGER," +
                "SENT_BY VARCHAR(20), SENT_BY_NAME VARCHAR(50), SENT_ON DATETIME, " +
                "LAST_SENT_BY VARCHAR(20), LAST_SENT_BY_NAME VARCHAR(50), LAST_SENT DATETIME, " +
                "SEND_ONLY VARCHAR(1), " +
                "SENT VARCHAR(1), " +
                "DATA_VERSION INTEGER)";
    }

    /**
     * Sets DATA_VERSION to 0 where it is NULL, for example in rows that were already there when
     * getUpgradeTable added the column.
     */
    public static String[] getUpdates() {
        return new String[]{
                "UPDATE " + TABLE + " SET DATA_VERSION=0 WHERE DATA_VERSION IS NULL"
        };
    }

    /**
     * Adds the DATA_VERSION column to a table that does not have it yet; getUpdates then fills it
     * with 0 in existing rows.
     */
    public static String[] getUpgradeTable() {
        return new String[]{
                "ALTER TABLE " + TABLE + " ADD COLUMN DATA_VERSION INTEGER"
        };
    }
}
