/*
 * Maps rows of the shopping_items SQLite table, joined with a category description from the para
 * table, onto an Android ContentValues map held by each instance. Static helpers build the SELECT
 * list and the table DDL, load one item by id or by case-insensitive name, or list items filtered
 * by an optional category code. Each loaded row is copied into a fresh instance through
 * setData(Cursor). save updates when the ID is positive and inserts otherwise, then writes the new
 * row id back into the map; the joined description shares the map but is stripped before any
 * write.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_ShoppingItems {
    public static final String TABLE_NAME = "shopping_items";
    public static final String FIELD_ID = "ID";
    public static final String FIELD_ITEM_NAME = "ITEM_NAME";
    public static final String FIELD_ITEM_ONLINE_NAME = "ITEM_ONLINE_NAME";
    public static final String FIELD_ITEM_CATEGORY = "ITEM_CATEGORY";
    public static final String FIELD_LAST_RATE = "LAST_RATE";
    public static final String FIELD_LAST_QTY = "LAST_QTY";
    public static final String FIELD_LAST_DATE = "LAST_DATE";
    public static final String FIELD_ITEM_CATEGORY_DESC = "ITEM_CATEGORY_DESC"; // join

    public static String getAllFields(String tablePrefix) {
        // An empty or null prefix leaves the columns bare; with "i" the result is "
        // i.ID,i.ITEM_NAME,i.ITEM_CATEGORY,i.LAST_RATE,i.LAST_QTY,i.LAST_DATE ". The padding
        // spaces let the list sit directly between SQL keywords. ITEM_ONLINE_NAME is not in the
        // list, so it is never read back.
        String pre = (tablePrefix == null || tablePrefix.isEmpty()) ? "" : tablePrefix + ".";
        return (" " + pre + FIELD_ID + "," + pre + FIELD_ITEM_NAME + "," + pre + FIELD_ITEM_CATEGORY + ","
                + pre + FIELD_LAST_RATE + "," + pre + FIELD_LAST_QTY + "," + pre + FIELD_LAST_DATE + " ");
    }

    /**
     * Every column value is stored here under its column name, including the joined description
     * and any setFieldExtra keys. getData returns this same live map, so changes made through it
     * change the item.
     */
    private android.content.ContentValues mData = new android.content.ContentValues();

    /**
     * Seeds every known key so the getters return zero or empty values instead of null on a new
     * item, and getID reads 0, which makes the first save an insert.
     */
    public Table_ShoppingItems() {
        setID(0);
        setFieldItemName("");
        setFieldItemCategory("");
        setFieldLastRate(0d);
        setFieldLastQty(0d);
        setFieldLastDate("");
        setFieldItemCategoryDesc("");
    }

    public void setData(android.database.Cursor res) {
        // A position below zero means the cursor has not been moved onto a row yet, so there is
        // nothing to read and the current values stay.
        if (res == null || res.getCount() == 0 || res.getPosition() < 0) return;
        setID(res.getInt(res.getColumnIndex(FIELD_ID)));
        setFieldItemName(res.getString(res.getColumnIndex(FIELD_ITEM_NAME)));
        setFieldItemCategory(res.getString(res.getColumnIndex(FIELD_ITEM_CATEGORY)));
        setFieldLastRate(res.getDouble(res.getColumnIndex(FIELD_LAST_RATE)));
        setFieldLastQty(res.getDouble(res.getColumnIndex(FIELD_LAST_QTY)));
        setFieldLastDate(res.getString(res.getColumnIndex(FIELD_LAST_DATE)));
        // getColumnIndex returns -1 when the query did not select the column, so the description
        // is only copied when the joined alias is present.
        if (res.getColumnIndex(FIELD_ITEM_CATEGORY_DESC) >= 0) {
            setFieldItemCategoryDesc(res.getString(res.getColumnIndex(FIELD_ITEM_CATEGORY_DESC)));
        }
    }

    public void setData(android.content.ContentValues cv) { mData.putAll(cv); }
    public android.content.ContentValues getData() { return mData; }

    public void setID(int value) { mData.put(FIELD_ID, value); }
    public int getID() { return mData.getAsInteger(FIELD_ID); }

    public void setFieldExtra(String name, String value) { mData.put(name, value); }
    public String getFieldExtra(String name) { return mData.getAsString(name); }

    /**
     * Names are stored in upper case, which lets getByName match them against an upper-cased
     * argument.
     */
    public void setFieldItemName(String value) { mData.put(FIELD_ITEM_NAME, value.toUpperCase()); }
    public String getFieldItemName() { return mData.getAsString(FIELD_ITEM_NAME); }

    public void setFieldItemCategory(String value) { mData.put(FIELD_ITEM_CATEGORY, value); }
    public String getFieldItemCategory() { return mData.getAsString(FIELD_ITEM_CATEGORY); }
    public void setFieldItemCategoryDesc(String value) { mData.put(FIELD_ITEM_CATEGORY_DESC, value); }
    public String getFieldItemCategoryDesc() { return mData.getAsString(FIELD_ITEM_CATEGORY_DESC); }

    public void setFieldLastRate(Double value) { mData.put(FIELD_LAST_RATE, value); }
    public Double getFieldLastRate() { return mData.getAsDouble(FIELD_LAST_RATE); }

    public void setFieldLastQty(Double value) { mData.put(FIELD_LAST_QTY, value); }
    public Double getFieldLastQty() { return mData.getAsDouble(FIELD_LAST_QTY); }

    public void setFieldLastDate(String value) { mData.put(FIELD_LAST_DATE, value); }
    public String getFieldLastDate() { return mData.getAsString(FIELD_LAST_DATE); }


    public boolean open(int id, android.database.sqlite.SQLiteDatabase db) {
        try
        {
            // The LEFT JOIN keeps items that have no matching para row of type ICTG; their
            // description then comes back as SQL NULL.
            String sql = "SELECT " + getAllFields("i") + ",c.DESCRIPTION " + FIELD_ITEM_CATEGORY_DESC +
                    " FROM " + TABLE_NAME + " i " +
                    " LEFT JOIN para c ON c.PCODE=i." + FIELD_ITEM_CATEGORY +
                    "  AND c.PTYPE='ICTG' " +
                    " WHERE i." + FIELD_ID + "=?";
            // The id is bound as a string parameter rather than concatenated into the SQL.
            android.database.Cursor res = db.rawQuery(sql, new String[]{id + ""});
            try {

                // Any exception from the query or the copy is swallowed by the outer catch, so the
                // caller only sees false.
                if (res != null && res.getCount() > 0) {
                    if (res.moveToFirst()) {
                        setData(res);
                        return true;
                    }
                }

                return false;
            } finally {
                if (res != null) res.close();
            }

        } catch (Exception ex) {

        }
        return false;
    }

    public void save(android.database.sqlite.SQLiteDatabase db) {
        android.content.ContentValues cv = new android.content.ContentValues();
        // Works on a copy so removing the description and ID does not touch the item's own values.
        cv.putAll(mData);
        // The description comes from the join and is not a column of shopping_items, so it has to
        // be removed before writing.
        cv.remove(FIELD_ITEM_CATEGORY_DESC);
        if (getID() > 0) {
            db.update(TABLE_NAME, cv, FIELD_ID + "=?", new String[]{getID() + ""});
        } else {
            // ID is dropped so AUTOINCREMENT assigns it; SQLiteDatabase.insert returns the new row
            // id, or -1 on failure, and that value becomes the item's ID.
            cv.remove(FIELD_ID);
            setID((int) db.insert(TABLE_NAME, FIELD_ID, cv));
        }
    }

    public void delete(android.database.sqlite.SQLiteDatabase db) {
        if (getID() > 0) {
            db.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{getID() + ""});
        }
    }

    public static int getOrSaveItem(android.database.sqlite.SQLiteDatabase db, String itemName) {
        try {
            // A name that is not found is inserted as a new item, so repeated calls with "milk"
            // and "MILK" return the same id.
            Table_ShoppingItems itm = getByName(db, itemName);
            if (itm == null) {
                itm = new Table_ShoppingItems();
                itm.setFieldItemName(itemName);
                itm.save(db);
            }
            return itm.getID();
        } catch (Exception ex) {
            // Any failure is reported as id 0, which never matches a saved row because saved IDs
            // are positive.
            return 0;
        }
    }

    public static Table_ShoppingItems getByName(android.database.sqlite.SQLiteDatabase db, String name) {
        String extraWhere = " AND UPPER(i." + FIELD_ITEM_NAME + ")=? ";
        // With "milk" the bound argument is "MILK" and it is compared with UPPER(ITEM_NAME), so
        // case never affects the match; only the first row by name is returned.
        String[] args = new String[]{name.toUpperCase()};
        try
        {
            String sql = "SELECT " + getAllFields("i") + ",c.DESCRIPTION " + FIELD_ITEM_CATEGORY_DESC +
                    " FROM " + TABLE_NAME + " i " +
                    " LEFT JOIN para c ON c.PCODE=i." + FIELD_ITEM_CATEGORY +
                    "  AND c.PTYPE='ICTG' " +
                    " WHERE i." + FIELD_ID + ">0 " + extraWhere +
                    " ORDER BY i." + FIELD_ITEM_NAME + " ASC";
            android.database.Cursor res = db.rawQuery(sql, args);
            try {

                if (res != null && res.getCount() > 0) {
                    if (res.moveToFirst()) {
                        Table_ShoppingItems itm = new Table_ShoppingItems();
                        itm.setData(res);
                        return itm;
                    }
                }

                return null;
            } finally {
                if (res != null) res.close();
            }

        } catch (Exception ex) {

        }
        return null;
    }

    public static java.util.ArrayList<Table_ShoppingItems> getAll(android.database.sqlite.SQLiteDatabase db, String categoryCode) {
        String extraWhere = "";
        String[] args = null;
        // A null or empty code leaves args null, so the query runs with no bound parameters and
        // returns every item.
        if(categoryCode!=null && !categoryCode.isEmpty()) {
            extraWhere = " AND " + FIELD_ITEM_CATEGORY + "=? ";
            args = new String[]{categoryCode};
        }
        try
        {
            String sql = "SELECT " + getAllFields("i") + ",c.DESCRIPTION " + FIELD_ITEM_CATEGORY_DESC +
                    " FROM " + TABLE_NAME + " i " +
                    " LEFT JOIN para c ON c.PCODE=i." + FIELD_ITEM_CATEGORY +
                    "  AND c.PTYPE='ICTG' " +
                    " WHERE i." + FIELD_ID + ">0 " + extraWhere +
                    " ORDER BY i." + FIELD_ITEM_NAME + " ASC";
            android.database.Cursor res = db.rawQuery(sql, args);
            try {

                if (res != null && res.getCount() > 0) {
                    java.util.ArrayList<Table_ShoppingItems> list = new java.util.ArrayList<Table_ShoppingItems>();
                    // A fresh cursor starts before the first row, so the first moveToNext lands on
                    // row one.
                    while (res.moveToNext()) {
                        Table_ShoppingItems itm = new Table_ShoppingItems();
                        itm.setData(res);
                        list.add(itm);
                    }
                    return list;
                }

                // An empty result gives null, not an empty list, so callers must check for null.
                return null;
            } finally {
                if (res != null) res.close();
            }

        } catch (Exception ex) {

        }
        return null;
    }

    public static String getCreateTable() {
        String sql = "";

        // IF NOT EXISTS makes this harmless to run on a database that already has the table.
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FIELD_ITEM_NAME + " VARCHAR(100)," +
                FIELD_ITEM_ONLINE_NAME + " VARCHAR(100)," + // After updating code - Need to add new columns
                FIELD_ITEM_CATEGORY + " VARCHAR(4)," +
                FIELD_LAST_RATE + " DOUBLE," +
                FIELD_LAST_QTY + " DOUBLE," +
                FIELD_LAST_DATE + " DATETIME" +
                ")";

        return sql;
    }

    /**
     * Returns an empty array, so callers looping over it run no statements.
     */
    public static String[] getUpdates()
    {


        String[] sql = new String[]{

        };

        return sql;
    }


    /**
     * Adds the online-name column to tables created before getCreateTable included it.
     */
    public static String[] getUpgradeTable()
    {
        String[] sql = new String[]{
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIELD_ITEM_ONLINE_NAME + " VARCHAR(100)",
        };

        return sql;
    }
}
