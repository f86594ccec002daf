/*
 * Maps one row of the shopping_list_items table onto a ContentValues bag and provides static SQL
 * helpers for the table. An instance holds its columns in mData: setters write to it, getters read
 * from it, setData(Cursor) fills it from a row shaped by getSQL and getAllFields, and save writes
 * only the real table columns back. Queries join shopping_items for the item name and the para
 * table, with PTYPE 'ICTG', for the category description; they join shopping_list for the list
 * name only when no single list is targeted. The static helpers cover table creation, migration
 * statements, counts, lookup by name and search, and the cursor-reading methods return null,
 * false, 0 or "" when no row is found or an exception is thrown.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

public class Table_ShoppingListItems {

    /**
     * Used in DDL and deletes under this name, and in every SELECT under the alias "sl", which the
     * WHERE and ORDER BY fragments below rely on.
     */
    public static final String TABLE_NAME = "shopping_list_items";

    /**
     * Column names double as the keys in mData, so the ContentValues copy in save can be handed
     * straight to insert and update.
     */
    public static final String FIELD_ID = "ID";
    public static final String FIELD_SHOPPING_ID = "SHOPPING_ID";
    public static final String FIELD_ITEM_ID = "ITEM_ID";
    public static final String FIELD_QTY = "QTY";
    public static final String FIELD_RATE = "RATE";
    public static final String FIELD_ITEM_DATE = "ITEM_DATE";
    public static final String FIELD_ITEM_STATUS = "ITEM_STATUS";
    public static final String FIELD_ITEM_REMARK = "ITEM_REMARK";
    public static final String FIELD_ITEM_COLOR = "ITEM_COLOR";
    public static final String FIELD_ITEM_ORDER = "ITEM_ORDER";
    public static final String FIELD_ITEM_EDITED = "ITEM_EDITED";

    /**
     * Not table columns: these are aliases for i.ITEM_NAME and ic.DESCRIPTION in getAllFields, so
     * save removes them before writing.
     */
    public static final String EXTRA_FIELD_ITEM_NAME = "EXTRA_ITEM_NAME";
    public static final String EXTRA_FIELD_ITEM_CATG = "EXTRA_ITEM_CATG";

    /**
     * Single-character codes stored in ITEM_STATUS; new items start as pending, and every status
     * filter in this class compares against the pending code only.
     */
    public static final String ITEM_STATUS_PENDING = "P";
    public static final String ITEM_STATUS_COMPLETE = "C";
    public static final String ITEM_STATUS_CANCELLED = "F";

    /**
     * Holds the table columns, the two joined extras and, when the query provides it,
     * "shopping_name"; getData returns this same instance, so changes made through it change this
     * item.
     */
    private ContentValues mData;

    /**
     * Full column set across all lists, with the list name included because shoppingId is 0.
     */
    public static String getSQL() {
        return getSQL(false);
    }
    /**
     * Full column set; passing 0 selects across lists and adds the list name, while any other
     * value leaves the list name out.
     */
    public static String getSQL( int shoppingId) {
        return getSQL(false, shoppingId);
    }
    public static String getSQL(boolean groupByItems) {
        return getSQL(groupByItems,0);
    }

    /**
     * Returns only SELECT, FROM and the joins, with no WHERE, so callers append " WHERE sl.ID>0
     * ..." themselves. With groupByItems the whole column list becomes one GROUP_CONCAT of item
     * names separated by ", " and aliased EXTRA_ITEM_NAME, so the result collapses to a single
     * row. Example: getSQL(true, 0) gives "SELECT GROUP_CONCAT(ITEM_NAME, ', ')
     * EXTRA_ITEM_NAME,s.LIST_NAME shopping_name FROM shopping_list_items sl INNER JOIN ... LEFT
     * JOIN shopping_list s ...".
     */
    public static String getSQL(boolean groupByItems, int shoppingId) {
        String fields = groupByItems
                ? ("GROUP_CONCAT(ITEM_NAME, ', ') " + EXTRA_FIELD_ITEM_NAME)
                : getAllFields();

        // The s.LIST_NAME column must stay paired with the shopping_list join added below; adding
        // one without the other leaves the alias s undefined.
        if ( shoppingId==0 )
            fields += ",s.LIST_NAME shopping_name ";

        // The INNER JOIN leaves out list rows whose item is missing from shopping_items, and the
        // LEFT JOIN to para keeps uncategorised items, whose EXTRA_ITEM_CATG is then null.
        String sql = "SELECT " + fields
                + " FROM " + Table_ShoppingListItems.TABLE_NAME + " sl "
                + " INNER JOIN shopping_items i "
                + " ON i.ID=sl." + Table_ShoppingListItems.FIELD_ITEM_ID + " "
                + " LEFT JOIN para ic ON ic.PCODE=i.ITEM_CATEGORY "
                + " AND ic.PTYPE='ICTG' ";

        if ( shoppingId==0 )
            sql += " LEFT JOIN shopping_list s ON s.ID=sl.SHOPPING_ID ";

        return sql;
    }

    /**
     * Seeds every column key so that the getters, which unbox getAsInteger or getAsDouble into
     * primitives, have a value to read on a new item; an ID of 0 makes save take the insert
     * branch.
     */
    public Table_ShoppingListItems() {
        mData = new ContentValues();

        setID(0);
        setFieldShoppingId(0);
        setFieldItemId(0);
        setFieldQty(0.00);
        setFieldRate(0.00);
        setFieldItemDate("");
        setFieldItemStatus(ITEM_STATUS_PENDING);
        setFieldItemRemark("");
        setFieldItemColor(0);
        setFieldItemOrder(0);
        setFieldItemEdited(0);

        setExtraFieldItemName("");
        setExtraFieldItemCatg("");
    }

    /**
     * Copies the cursor's current row and does nothing when the cursor is null, empty or still
     * before its first row (position -1). It expects every column that getAllFields produces, so
     * it suits getSQL(false, ...) rows but not the grouped form; callers catch any exception
     * raised while reading.
     */
    public void setData(Cursor c) {
        if ( c != null && c.getCount() != 0 && c.getPosition() >= 0 )  {
            setID(c.getInt(c.getColumnIndex(FIELD_ID)));
            setFieldShoppingId(c.getInt(c.getColumnIndex(FIELD_SHOPPING_ID)));
            setFieldItemId(c.getInt(c.getColumnIndex(FIELD_ITEM_ID)));
            setFieldQty(c.getDouble(c.getColumnIndex(FIELD_QTY)));
            setFieldRate(c.getDouble(c.getColumnIndex(FIELD_RATE)));
            setFieldItemDate(c.getString(c.getColumnIndex(FIELD_ITEM_DATE)));
            setFieldItemStatus(c.getString(c.getColumnIndex(FIELD_ITEM_STATUS)));
            setFieldItemRemark(c.getString(c.getColumnIndex(FIELD_ITEM_REMARK)));
            setFieldItemColor(c.getInt(c.getColumnIndex(FIELD_ITEM_COLOR)));
            setFieldItemOrder(c.getInt(c.getColumnIndex(FIELD_ITEM_ORDER)));
            setFieldItemEdited(c.getInt(c.getColumnIndex(FIELD_ITEM_EDITED)));

            setExtraFieldItemName(c.getString(c.getColumnIndex(EXTRA_FIELD_ITEM_NAME)));
            setExtraFieldItemCatg(c.getString(c.getColumnIndex(EXTRA_FIELD_ITEM_CATG)));

            // shopping_name is present only when the query joined shopping_list, which happens
            // with shoppingId 0 or in searchAll, so it is looked up before being read.
            if ( c.getColumnIndex("shopping_name")>=0 )
                mData.put("shopping_name",c.getString(c.getColumnIndex("shopping_name")));
        }
    }

    /**
     * Merges the given values over the current ones; keys absent from data keep their previous
     * values.
     */
    public void setData(ContentValues data) {
        mData.putAll(data);
    }

    public ContentValues getData() {
        return mData;
    }

    public void setID(int fieldData) {
        mData.put(FIELD_ID, fieldData);
    }

    public int getID() {
        return mData.getAsInteger(FIELD_ID);
    }

    /**
     * Generic access by key, used for values without a dedicated accessor such as "shopping_name".
     */
    public void setFieldExtra(String fieldName,String fieldData) {
        mData.put(fieldName,fieldData);
    }

    public String getFieldExtra(String fieldName) {
        return mData.getAsString(fieldName);
    }

    public void setFieldShoppingId(int fieldData) {
        mData.put(FIELD_SHOPPING_ID, fieldData);
    }

    public int getFieldShoppingId() {
        return mData.getAsInteger(FIELD_SHOPPING_ID);
    }

    public void setFieldItemId(int fieldData) {
        mData.put(FIELD_ITEM_ID, fieldData);
    }

    public int getFieldItemId() {
        return mData.getAsInteger(FIELD_ITEM_ID);
    }

    public void setFieldQty(Double fieldData) {
        mData.put(FIELD_QTY, fieldData);
    }

    public Double getFieldQty() {
        return mData.getAsDouble(FIELD_QTY);
    }

    public void setFieldRate(Double fieldData) {
        mData.put(FIELD_RATE, fieldData);
    }

    public Double getFieldRate() {
        return mData.getAsDouble(FIELD_RATE);
    }

    public void setFieldItemDate(String fieldData) {
        mData.put(FIELD_ITEM_DATE, fieldData);
    }

    public String getFieldItemDate() {
        return mData.getAsString(FIELD_ITEM_DATE);
    }

    public void setFieldItemStatus(String fieldData) {
        mData.put(FIELD_ITEM_STATUS, fieldData);
    }

    public String getFieldItemStatus() {
        return mData.getAsString(FIELD_ITEM_STATUS);
    }

    public void setFieldItemRemark(String fieldData) {
        mData.put(FIELD_ITEM_REMARK, fieldData);
    }

    public String getFieldItemRemark() {
        return mData.getAsString(FIELD_ITEM_REMARK);
    }

    public void setFieldItemColor(int fieldData) {
        mData.put(FIELD_ITEM_COLOR, fieldData);
    }

    public int getFieldItemColor() {
        return mData.getAsInteger(FIELD_ITEM_COLOR);
    }

    public void setFieldItemEdited(int fieldData) {
        mData.put(FIELD_ITEM_EDITED, fieldData);
    }

    public int getFieldItemEdited() {
        return mData.getAsInteger(FIELD_ITEM_EDITED);
    }

    public void setFieldItemOrder(int fieldData) {
        mData.put(FIELD_ITEM_ORDER, fieldData);
    }

    public int getFieldItemOrder() {
        return mData.getAsInteger(FIELD_ITEM_ORDER);
    }

    public void setExtraFieldItemName(String fieldData) {
        mData.put(EXTRA_FIELD_ITEM_NAME, fieldData);
    }

    public String getExtraFieldItemName() {
        return mData.getAsString(EXTRA_FIELD_ITEM_NAME);
    }

    public void setExtraFieldItemCatg(String fieldData) {
        mData.put(EXTRA_FIELD_ITEM_CATG, fieldData);
    }

    public String getExtraFieldItemCatg() {
        return mData.getAsString(EXTRA_FIELD_ITEM_CATG);
    }

    /**
     * Loads one row by primary key through getSQL(), so the item name, category and list name are
     * filled too. Returns true only when a row was found and copied; when no row matches or an
     * exception is thrown it returns false and the fields keep their earlier values. The cursor is
     * closed in every case.
     */
    public boolean open(int id, SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery(getSQL()
                    + " WHERE sl." + FIELD_ID + "=?",new String[]{id + ""});

            if ( c != null && c.getCount() > 0 && c.moveToFirst() ) {
                setData(c);
                return true;
            }

            return false;
        } catch( Exception e ) {
            return false;
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return false;}
        }
    }

    /**
     * Writes a copy of mData with the joined extras and shopping_name removed, so only real table
     * columns reach SQLite. An ID above 0 updates that row. Otherwise ID is dropped so
     * AUTOINCREMENT assigns one, and the row id returned by insert (-1 if the insert fails)
     * becomes the ID. In both branches the owning list id and the confirm flag are then passed to
     * Table_SharedShoppingList.updateShoppingIf.
     */
    public void save(Context context,SQLiteDatabase db,boolean confirmShareUpdate) {
        ContentValues data = new ContentValues();
        data.putAll(mData);
        data.remove(EXTRA_FIELD_ITEM_NAME);
        data.remove(EXTRA_FIELD_ITEM_CATG);
        data.remove("shopping_name");

        if ( getID()>0 ) {
            db.update(TABLE_NAME ,data,FIELD_ID + "=?",new String[]{getID()+""});
        } else {
            data.remove(FIELD_ID);
            setID((int)db.insert(TABLE_NAME ,FIELD_ID,data));
        }

        Table_SharedShoppingList.updateShoppingIf(context,db,getFieldShoppingId(),confirmShareUpdate,null);
    }

    /**
     * Only a saved item (ID above 0) deletes its row and triggers the shared-list call; for an
     * unsaved item nothing happens. mData is left as it was.
     */
    public void delete(Context context,SQLiteDatabase db,boolean confirmShareUpdate) {
        if ( getID()>0 ) {
            db.delete(TABLE_NAME,FIELD_ID + "=?",new String[]{getID()+""});

            Table_SharedShoppingList.updateShoppingIf(context,db,getFieldShoppingId(),confirmShareUpdate,null);
        }
    }

    /**
     * Removes every item of one list in a single statement and, unlike delete, makes no
     * shared-list call.
     */
    public static void deleteAll(SQLiteDatabase db,int shoppingId) {
        db.delete(TABLE_NAME,FIELD_SHOPPING_ID + "=?",new String[]{shoppingId + ""});
    }

    public static ArrayList<Table_ShoppingListItems> getAll(SQLiteDatabase db,int shoppingId) {
        return getAll(db,shoppingId,false,false);
    }

    /**
     * A shoppingId above 0 restricts the rows to that list and omits shopping_name; 0 returns
     * items from every list with their list names. With filterStatus, equalsStatus true keeps only
     * pending items and false keeps every other status. Returns null, not an empty list, when no
     * rows match or an exception is thrown.
     */
    public static ArrayList<Table_ShoppingListItems> getAll(SQLiteDatabase db,int shoppingId,boolean filterStatus,boolean equalsStatus) {
        Cursor c = null;
        try {
            ArrayList<Table_ShoppingListItems> availableItems = null;

            String extraWhere = "";
            if ( shoppingId>0 )
                extraWhere = " AND sl." + Table_ShoppingListItems.FIELD_SHOPPING_ID + "=" + shoppingId + " ";
            if ( filterStatus )
                extraWhere += " AND sl." + Table_ShoppingListItems.FIELD_ITEM_STATUS
                        + (equalsStatus ? "=" : "<>") + "'" + Table_ShoppingListItems.ITEM_STATUS_PENDING + "' ";

            // Across lists the highest SHOPPING_ID comes first. ITEM_STATUS DESC compares the
            // codes as text, giving 'P', then 'F', then 'C', so pending items lead; ties are
            // broken by ITEM_ORDER and then item name.
            c = db.rawQuery(Table_ShoppingListItems.getSQL(shoppingId)
                    + " WHERE sl." + Table_ShoppingListItems.FIELD_ID + ">0 "
                    + extraWhere
                    + " ORDER BY "
                    + ( shoppingId<=0
                        ? "sl." + Table_ShoppingListItems.FIELD_SHOPPING_ID + " DESC,"
                        : "" )
                    + " sl." + Table_ShoppingListItems.FIELD_ITEM_STATUS + " DESC,"
                    + " sl." + Table_ShoppingListItems.FIELD_ITEM_ORDER + ","
                    + " " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME ,null);

            if ( c != null && c.getCount() > 0 ) {
                availableItems = new ArrayList<>();

                // A fresh cursor sits before its first row, so moveToNext visits every row
                // starting with the first.
                while (c.moveToNext()){
                    Table_ShoppingListItems item = new Table_ShoppingListItems();
                    item.setData(c);
                    availableItems.add(item);
                }
            }

            return availableItems;
        } catch( Exception e ) {
            return null;
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return null;}
        }
    }

    /**
     * Always joins shopping_list, so each result carries shopping_name, and it groups by SL.ID to
     * keep one row per list item. The criteria, searchMode and the search expression go to
     * QueryMaker, whose generated SQL is run; results are read as in getAll, with null for no rows
     * or an error.
     */
    public static ArrayList<Table_ShoppingListItems> searchAll(SQLiteDatabase db,String criteria,int searchMode) {
        Cursor c = null;
        try {
            ArrayList<Table_ShoppingListItems> availableItems = null;

            String selectFields = getAllFields() + ",s.LIST_NAME shopping_name ";

            // Turns the column list into one space-separated string of all columns with nulls as
            // ''. The aliases are stripped first, then each comma becomes ",'')||' '||IFNULL(",
            // and filterFields wraps the result. Example: " sl.ID,i.ITEM_NAME
            // EXTRA_ITEM_NAME,s.LIST_NAME shopping_name " ends as "(IFNULL( sl.ID,'')||'
            // '||IFNULL(i.ITEM_NAME,'')||' '||IFNULL(s.LIST_NAME ,''))".
            String searchFields = selectFields
                    .replace(" " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME,"")
                    .replace(" " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_CATG,"")
                    .replace(" shopping_name","")
                    .replace(",",",'')||' '||IFNULL(");

            QueryMaker q = new QueryMaker(null,db);
                    q.select(selectFields

                    ).from(Table_ShoppingListItems.TABLE_NAME + " sl ")

                    .join("INNER JOIN shopping_items i "
                            + " ON i.ID=sl." + Table_ShoppingListItems.FIELD_ITEM_ID + " "
                            + " LEFT JOIN para ic "
                            + " ON ic.PCODE=i.ITEM_CATEGORY"
                            + " AND ic.PTYPE='ICTG' "
                            + " LEFT JOIN shopping_list s ON s.ID=sl.SHOPPING_ID")

                    .filter(criteria
                    ).where("")

                    .groupBy("SL.ID")

                    .orderBy(Table_ShoppingListItems.FIELD_ID, "DESC"
                            + "," + Table_ShoppingListItems.FIELD_ITEM_STATUS  + " DESC"
                            + "," + Table_ShoppingListItems.FIELD_ITEM_ORDER
                            + "," + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME)

                    .filterFields("(IFNULL(" + searchFields + ",''))");

            c = db.rawQuery(q.generateSearchSQL(searchMode),null);

            if ( c != null && c.getCount() > 0 ) {
                availableItems = new ArrayList<>();

                while (c.moveToNext()){
                    Table_ShoppingListItems item = new Table_ShoppingListItems();
                    item.setData(c);
                    availableItems.add(item);
                }
            }

            return availableItems;
        } catch( Exception e ) {
            return null;
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return null;}
        }
    }

    /**
     * Finds the highest ITEM_ORDER in a list by sorting descending and taking one row; for orders
     * 1, 4 and 2 it returns 4. Returns 0 when the list has no items or the query fails.
     */
    public static int getMaxOrder(SQLiteDatabase db,int shoppingId) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + Table_ShoppingListItems.FIELD_ITEM_ORDER + " FROM "
                            + Table_ShoppingListItems.TABLE_NAME + " WHERE "
                            + Table_ShoppingListItems.FIELD_SHOPPING_ID + "='" + String.valueOf(shoppingId) + "' "
                            + " ORDER BY " + Table_ShoppingListItems.FIELD_ITEM_ORDER + " DESC LIMIT 1"
                    ,null);

            if ( c != null && c.getCount() > 0 ) {
                if ( c.moveToFirst() )
                    return c.getInt(c.getColumnIndex(Table_ShoppingListItems.FIELD_ITEM_ORDER));
            }

            return 0;
        } catch( Exception e ) {
            return 0;
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return 0;}
        }
    }

    /**
     * Uppercases the name for the case-insensitive comparison and starts the suffix retries at 0;
     * itemName must not be null.
     */
    public static Table_ShoppingListItems getItemByName(SQLiteDatabase db,int shoppingId, String itemName) {
        return getItemByName(db,shoppingId,itemName.toUpperCase(), "",0);
    }

    /**
     * Each pass compares the searched name with the stored name and with the stored name plus S,
     * IES or ES, and the retries instead add those suffixes to the searched name. This overload
     * does not uppercase, so direct callers must. Example: stored "Apples", search "APPLE". Pass 0
     * fails against "APPLES", "APPLESS", "APPLESIES" and "APPLESES"; pass 1 searches "APPLES" and
     * matches. At most four queries run, and the first row by ITEM_ORDER and name is returned.
     */
    public static Table_ShoppingListItems getItemByName(SQLiteDatabase db,int shoppingId, String itemName, String append,int retry) {
        Cursor c = null;
        try {
            String extraWhere = "";
            if ( shoppingId>0 )
                extraWhere = " AND sl." + Table_ShoppingListItems.FIELD_SHOPPING_ID + "=" + shoppingId + " ";
            // The same searchName is bound to all four placeholders.
            extraWhere += " AND ( "
                    + " UPPER(i.ITEM_NAME)=?"
                    + " OR "
                    + " UPPER(i.ITEM_NAME||'S')=?"
                    + " OR "
                    + " UPPER(i.ITEM_NAME||'IES')=?"
                    + " OR "
                    + " UPPER(i.ITEM_NAME||'ES')=? "
                    + ") ";

            String searchName = itemName + append;

            c = db.rawQuery(Table_ShoppingListItems.getSQL(false)
                    + " WHERE sl." + Table_ShoppingListItems.FIELD_ID + ">0 "
                    + extraWhere
                    + " ORDER BY sl." + Table_ShoppingListItems.FIELD_ITEM_ORDER
                    + ", " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME,
                    new String[]{searchName, searchName, searchName, searchName});

            // Only the first matching row is used when several items match.
            if ( c != null && c.getCount() > 0 && c.moveToFirst() ) {
                Table_ShoppingListItems item = new Table_ShoppingListItems();
                item.setData(c);
                return item;
            }

            // not found: retry with plural suffixes appended to the searched name
            if ( retry == 0 ) {
                return getItemByName(db,shoppingId,itemName,"S",(retry + 1));
            } else if ( retry == 1 ) {
                return getItemByName(db,shoppingId,itemName,"IES",(retry + 1));
            } else if ( retry == 2 ) {
                return getItemByName(db,shoppingId,itemName,"ES",(retry + 1));
            }

            return null;
        } catch( Exception e ) {
            return null;
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return null;}
        }
    }

    /**
     * Returns the names of matching items as one ", "-joined string, for example "Milk, Eggs",
     * taken from the single grouped row of getSQL(true). Unlike getAll the status filter is always
     * applied: equalsStatus true gives pending items and false gives the rest.
     */
    public static String getAllItems(SQLiteDatabase db,int shoppingId,boolean equalsStatus) {
        Cursor c = null;
        try {
            String extraWhere = "";
            if ( shoppingId>0 )
                extraWhere = " AND sl." + Table_ShoppingListItems.FIELD_SHOPPING_ID + "=" + String.valueOf(shoppingId) + " ";
            extraWhere += " AND sl." + Table_ShoppingListItems.FIELD_ITEM_STATUS
                                + (equalsStatus ? "=" : "<>") + "'" + Table_ShoppingListItems.ITEM_STATUS_PENDING + "' ";

            c = db.rawQuery(Table_ShoppingListItems.getSQL(true)
                    + " WHERE sl." + Table_ShoppingListItems.FIELD_ID + ">0 "
                    + extraWhere
                    + " ORDER BY sl." + Table_ShoppingListItems.FIELD_ITEM_ORDER
                    + ", " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME,null);

            if ( c != null ) {
                if ( c.getCount() > 0 && c.moveToFirst() ) {
                    String items = c.getString(c.getColumnIndex(Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME));
                    // GROUP_CONCAT over zero matching rows still yields one row with a NULL value,
                    // so this turns that case into "".
                    if ( TextUtils.isEmpty(items) )
                        items = "";

                    return items;
                }
            }

            return "";
        } catch( Exception e ) {
            return "";
        } finally {
            try {
                if ( c != null )
                    c.close();
            }catch(Exception e){return "";}
        }
    }

    /**
     * Counts pending items whose list still exists (through the inner join) and the distinct lists
     * they belong to, both through the cursor row counts; seven pending items spread over two
     * lists give "7 in 2 lists". Returns "" when nothing is pending or an exception is thrown, and
     * closes both cursors.
     */
    public static String getShopingListStatus(SQLiteDatabase db) {
        Cursor c = null;
        Cursor listCursor = null;
        try {
            c = db.rawQuery("SELECT * FROM " + Table_ShoppingListItems.TABLE_NAME + " si"
                    + " INNER JOIN shopping_list sl ON sl.ID= si." + Table_ShoppingListItems.FIELD_SHOPPING_ID + " "
                    + " WHERE si." + Table_ShoppingListItems.FIELD_ITEM_STATUS + "='" + Table_ShoppingListItems.ITEM_STATUS_PENDING + "' "
                    ,null);
            int itemsCount = c != null ? c.getCount() : 0;
            int listCount = 0;
            listCursor = db.rawQuery("SELECT DISTINCT sl.id FROM " + Table_ShoppingListItems.TABLE_NAME + " si"
                            + " INNER JOIN shopping_list sl ON sl.ID= si." + Table_ShoppingListItems.FIELD_SHOPPING_ID + " "
                            + " WHERE si." + Table_ShoppingListItems.FIELD_ITEM_STATUS + "='" + Table_ShoppingListItems.ITEM_STATUS_PENDING + "' "
                    ,null);
            listCount = listCursor != null ? listCursor.getCount() : 0;


            String status = "";
            if ( itemsCount > 0 )
                status = itemsCount + " in " + listCount + " lists";

            return status;
        } catch( Exception e ) {
            return "";
        } finally {
            try {
                if ( c != null )
                    c.close();
            } catch(Exception e){return "";}

            try {
                if ( listCursor != null )
                    listCursor.close();
            } catch(Exception e){return "";}
        }

    }

    /**
     * Counts pending items in the list returned by Table_ShoppingList.getLatest; when that returns
     * null it counts items whose SHOPPING_ID is 0. Returns 0 on error.
     */
    public static int getShopingListCount(SQLiteDatabase db) {
        Cursor c = null;
        try {
            Table_ShoppingList list = Table_ShoppingList.getLatest(db);
            int shoppingId = list == null ? 0 : list.getID();

            c = db.rawQuery("SELECT * FROM " + Table_ShoppingListItems.TABLE_NAME
                    + " WHERE " + Table_ShoppingListItems.FIELD_ITEM_STATUS + "='" + Table_ShoppingListItems.ITEM_STATUS_PENDING + "' "
                    + " AND " + Table_ShoppingListItems.FIELD_SHOPPING_ID + "='" + shoppingId + "'"
                    ,null);
            return c != null ? c.getCount() : 0;
        } catch( Exception e ) {
            return 0;
        } finally {
            try {
                if ( c != null )
                    c.close();
            } catch(Exception e){return 0;}
        }

    }

    /**
     * Fresh installs get ITEM_COLOR and ITEM_EDITED here; older tables receive them through
     * getUpgradeTable. IF NOT EXISTS leaves an existing table as it is.
     */
    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + Table_ShoppingListItems.TABLE_NAME + "("
                + Table_ShoppingListItems.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Table_ShoppingListItems.FIELD_SHOPPING_ID + " INTEGER,"
                + Table_ShoppingListItems.FIELD_ITEM_ID + " INTEGER,"
                + Table_ShoppingListItems.FIELD_QTY + " DOUBLE,"
                + Table_ShoppingListItems.FIELD_RATE + " DOUBLE,"
                + Table_ShoppingListItems.FIELD_ITEM_DATE + " DATETIME,"
                + Table_ShoppingListItems.FIELD_ITEM_STATUS + " VARCHAR(1),"
                + Table_ShoppingListItems.FIELD_ITEM_REMARK + " VARCHAR(100),"
                + Table_ShoppingListItems.FIELD_ITEM_COLOR + " INTEGER,"
                + Table_ShoppingListItems.FIELD_ITEM_ORDER + " INTEGER,"
                + Table_ShoppingListItems.FIELD_ITEM_EDITED + " INTEGER)";
    }

    /**
     * ALTER TABLE ADD COLUMN without a default leaves existing rows NULL in the new column, so
     * this pass sets them to 0; it names ITEM_EDITED, so it must run after getUpgradeTable.
     * ITEM_COLOR gets no such pass.
     */
    public static String[] getUpdates() {
        String updates[] = new String[1];
            //default the edited flag on existing rows
            updates[0] = "UPDATE " + Table_ShoppingListItems.TABLE_NAME
                        + " SET " + Table_ShoppingListItems.FIELD_ITEM_EDITED + "=0"
                        + " WHERE " + Table_ShoppingListItems.FIELD_ITEM_EDITED + " IS NULL ";

        return updates;
    }

    /**
     * Meant for tables created before these two columns existed; on a table built by
     * getCreateTable each ALTER names a column that is already there.
     */
    public static String[] getUpgradeTable() {
        String tables[] = new String[2];
            //add new columns - color,edited
            tables[0] = "ALTER TABLE " + Table_ShoppingListItems.TABLE_NAME + " ADD COLUMN " + "" + Table_ShoppingListItems.FIELD_ITEM_COLOR + " INTEGER ";
            tables[1] = "ALTER TABLE " + Table_ShoppingListItems.TABLE_NAME + " ADD COLUMN " + "" + Table_ShoppingListItems.FIELD_ITEM_EDITED + " INTEGER ";

        return tables;
    }

    /**
     * Relies on the aliases sl, i and ic that getSQL and searchAll declare. setData reads these
     * exact column names, and searchAll strips the aliases by matching their text with a leading
     * space, so changing the alias spacing or names affects both the row reading and the search
     * expression.
     */
    public static String getAllFields() {
        return  " sl." + Table_ShoppingListItems.FIELD_ID + ","
                + "sl." + Table_ShoppingListItems.FIELD_SHOPPING_ID + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_ID + ","
                + "sl." + Table_ShoppingListItems.FIELD_QTY + ","
                + "sl." + Table_ShoppingListItems.FIELD_RATE + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_DATE + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_STATUS + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_REMARK + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_ORDER + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_COLOR + ","
                + "sl." + Table_ShoppingListItems.FIELD_ITEM_EDITED + ","
                + "i.ITEM_NAME " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME + ","
                + "ic.DESCRIPTION " + Table_ShoppingListItems.EXTRA_FIELD_ITEM_CATG + " ";
    }
}
