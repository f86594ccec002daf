/*
 * Represents one shopping_list row as a ContentValues map and gathers the SQL and database helpers
 * for that table. A new instance starts with ID 0, empty text, pending status and order 0. open or
 * setData(Cursor) fill it from a query row. save inserts it when the ID is not positive and
 * updates the row otherwise, then passes the final ID to
 * Table_SharedShoppingList.updateShoppingIf. The query methods close their cursor in a finally
 * block and return false, 0, 1 or null instead of throwing.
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

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Table_ShoppingList
{
    /**
     * Column names serve both as SQL identifiers and as mData keys, so mData can go straight to
     * SQLiteDatabase.update and insert.
     */
    public static final String  TABLE_NAME              =   "shopping_list";
    public static final String  FIELD_ID                =   "ID";
    public static final String  FIELD_LIST_NAME         =   "LIST_NAME";
    public static final String  FIELD_LIST_DATE         =   "LIST_DATE";
    public static final String  FIELD_LIST_NOTES        =   "LIST_NOTES";
    public static final String  FIELD_SHOPPING_STATUS   =   "SHOPPING_STATUS";
    public static final String  FIELD_SHOPPING_DATE     =   "SHOPPING_DATE";
    public static final String  FIELD_SHOPPING_ORDER    =   "SHOPPING_ORDER";

    /**
     * Codes stored in the one-character SHOPPING_STATUS column; new instances start as pending.
     */
    public static final String SHOPPING_STATUS_PENDING  = "P";
    public static final String SHOPPING_STATUS_COMPLETE = "C";
    public static final String SHOPPING_STATUS_CANCELLED= "F";

    /**
     * The row's values keyed by column name, plus any keys added through setFieldExtra; save
     * writes the whole map, so every key in it is sent as a column.
     */
    private ContentValues mData;

    public  Table_ShoppingList()
    {
        // Every column gets a value here so the integer getters have something to unbox, and ID 0
        // makes the first save insert rather than update.
        mData = new ContentValues();

        setID(0);
        setFieldListName("");
        setFieldListDate("");
        setFieldListNotes("");
        setFieldShoppingStatus(SHOPPING_STATUS_PENDING);
        setFieldShoppingDate("");
        setFieldShoppingOrder(0);
    }



    /**
     * Qualifies each column with the prefix and a dot when the prefix is not empty: "SL" gives "
     * SL.ID,SL.LIST_NAME,SL.LIST_DATE,SL.LIST_NOTES,SL.SHOPPING_STATUS,SL.SHOPPING_DATE,
     * SL.SHOPPING_ORDER ". The outer spaces let it sit between SELECT and FROM, and the prefix
     * must not be null because isEmpty is called on it.
     */
    public static String getAllFields(String table_prefix)
    {
        if(table_prefix.isEmpty()) table_prefix="";
        else table_prefix+=".";

        return " "+table_prefix+FIELD_ID+","
                +table_prefix+FIELD_LIST_NAME           +","
                +table_prefix+FIELD_LIST_DATE           +","
                +table_prefix+FIELD_LIST_NOTES          +","
                +table_prefix+FIELD_SHOPPING_STATUS     +","
                +table_prefix+FIELD_SHOPPING_DATE       +", "
                +table_prefix+FIELD_SHOPPING_ORDER+" ";
    }




    /**
     * IF NOT EXISTS makes this do nothing when the table is already there; the AUTOINCREMENT ID is
     * what save relies on when it drops the ID before inserting.
     */
    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + "("
                + FIELD_ID +  " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FIELD_LIST_NAME +  " VARCHAR(100),"
                + FIELD_LIST_DATE +  " DATETIME,"
                + FIELD_LIST_NOTES + " TEXT,"
                + FIELD_SHOPPING_STATUS +  " VARCHAR(1),"
                + FIELD_SHOPPING_DATE +  " DATETIME,"
                + FIELD_SHOPPING_ORDER +  " INTEGER"
                + ")";
    }

    public static String [] getUpgradeTable() { return new String[]{}; }
    public static String [] getUpdates() { return new String[]{}; }



    /***********************************************************************************************
     * ************** DATA FUNCTIONS *************
     **********************************************************************************************/

    /**
     * Set the data
     */
    public void setData(Cursor c)
    {
        // Copies only when the cursor is non-null, non-empty and moved onto a row (position 0 or
        // more); otherwise the current values stay. Columns are looked up by name, so the query
        // must select all seven, as getAllFields provides.
        if(c!=null && c.getCount()!=0 && c.getPosition()>=0)
        {
            setID(c.getInt(c.getColumnIndex(FIELD_ID)));

            setFieldListName(c.getString(c.getColumnIndex(FIELD_LIST_NAME)));
            setFieldListDate(c.getString(c.getColumnIndex(FIELD_LIST_DATE)));
            setFieldListNotes(c.getString(c.getColumnIndex(FIELD_LIST_NOTES)));
            setFieldShoppingStatus(c.getString(c.getColumnIndex(FIELD_SHOPPING_STATUS)));
            setFieldShoppingDate(c.getString(c.getColumnIndex(FIELD_SHOPPING_DATE)));
            setFieldShoppingOrder(c.getInt(c.getColumnIndex(FIELD_SHOPPING_ORDER)));

        }
    }

    /**
     * Set the data
     */
    public void setData(ContentValues data)  { mData.putAll(data); }


    /**
     * Returns the live map rather than a copy, so changes made through it are what the next save
     * writes.
     */
    public ContentValues getData() { return mData; }



    /**
     * ID
     */
    public void setID(int id)   { mData.put(FIELD_ID, id); }
    public int getID()          { return mData.getAsInteger(FIELD_ID); }

    /**
     * Set the extras
     */
    public void setFieldExtra(String key, String val)  { mData.put(key,val); }
    public String getFieldExtra(String key)            { return mData.getAsString(key); }


    /**
     * List Name
     */
    public void setFieldListName(String t)  { mData.put(FIELD_LIST_NAME, t); }
    public String getFieldListName()        { return mData.getAsString(FIELD_LIST_NAME); }


    /**
     * List Date
     */
    public void setFieldListDate(String t)  { mData.put(FIELD_LIST_DATE, t); }
    public String getFieldListDate()        { return mData.getAsString(FIELD_LIST_DATE); }

    /**
     * List Notes
     */
    public void setFieldListNotes(String t)  { mData.put(FIELD_LIST_NOTES, t); }
    public String getFieldListNotes()        { return mData.getAsString(FIELD_LIST_NOTES); }

    /**
     * Shopping Status
     */
    public void setFieldShoppingStatus(String t)  { mData.put(FIELD_SHOPPING_STATUS, t); }
    public String getFieldShoppingStatus()        { return mData.getAsString(FIELD_SHOPPING_STATUS); }

    /**
     * Shopping Date
     */
    public void setFieldShoppingDate(String t)    { mData.put(FIELD_SHOPPING_DATE, t); }
    public String getFieldShoppingDate()          { return mData.getAsString(FIELD_SHOPPING_DATE); }



    /**
     * Shopping Order
     */
    public void setFieldShoppingOrder(int t)    { mData.put(FIELD_SHOPPING_ORDER, t); }
    public int getFieldShoppingOrder()          { return mData.getAsInteger(FIELD_SHOPPING_ORDER); }





    /***********************************************************************************************
     * ************** END DATA FUNCTIONS *********
     **********************************************************************************************/






    /**
     * Open the list
     */
    public boolean open(int id, SQLiteDatabase db)
    {
        // Turns false when no row has the ID, when the query throws, or when closing the cursor
        // throws, even if the row was already copied. For example, open(7, db) on a table without
        // ID 7 returns false and leaves the previous values.
        boolean res = true;
        Cursor c = null;

        try
        {
            c = db.rawQuery("SELECT "+getAllFields("")+" FROM "+TABLE_NAME +" "
                            + " WHERE "+FIELD_ID+"=?",
                    new String[]{id+"" });

            // A fresh cursor sits at position -1, which setData ignores, so moveToFirst must run
            // first.
            if(c!=null && c.getCount()>0 && c.moveToFirst())
            {
                setData(c);
            }
            else { res = false; }
        }
        catch (Exception e) { res = false; }
        finally
        {
            try { if(c!=null){c.close();} c=null; } catch (Exception e2) { res = false; }
        }

        return res;
    }




    /**
     * Save the list
     */
    public void save(Context context, SQLiteDatabase db, boolean confirmShareUpdate)
    {
        // A positive ID updates that row from every entry in mData; 0 or a negative ID takes the
        // insert branch.
        if(getID()>0)   db.update(TABLE_NAME,mData,FIELD_ID+"=?",new String[]{getID()+""});
        else
        {
            // Removing the key lets SQLite assign the next AUTOINCREMENT value instead of
            // inserting 0 as an explicit ID. SQLiteDatabase.insert returns the new row ID, or -1
            // on error, and that number becomes the ID.
            mData.remove(FIELD_ID);
            setID((int) db.insert(TABLE_NAME,FIELD_ID,mData));
        }

        Table_SharedShoppingList.updateShoppingIf(context, db, getID(), confirmShareUpdate, null);
    }




    /**
     * Delete the list
     */
    public void delete(Context context, SQLiteDatabase db, boolean confirmShareUpdate)
    {
        // Only a row with an ID above 0 is deleted, and only the list row itself; the static
        // delete below also removes the list's items.
        if(getID()>0)
        {
            db.delete(TABLE_NAME,FIELD_ID+"=?",new String[]{getID()+""});
            Table_SharedShoppingList.updateShoppingIf(context, db, getID(), confirmShareUpdate, null);
        }
    }


    /**
     * Delete the list and all its items in one go
     */
    public static void delete(Context context, SQLiteDatabase db, int id, boolean confirmShareUpdate, Runnable afterDelete)
    {
        // Steps run in this order: the list row, then its items through
        // Table_ShoppingListItems.deleteAll, then the optional callback, then the shared-list
        // update.
        db.delete(TABLE_NAME,FIELD_ID+"=?",new String[]{id+""});

        //Delete all shopping items in this list
        Table_ShoppingListItems.deleteAll(db, id);

        if(afterDelete!=null) afterDelete.run();
        Table_SharedShoppingList.updateShoppingIf(context, db, id, confirmShareUpdate, null);
    }

    /**
     * Delete with confirmation
     */
    public static boolean delete(SQLiteDatabase db,Context context, int id, boolean show_confirm, boolean confirmShareUpdate, Runnable afterDelete)
    {
        try
        {
            if(show_confirm)
            {
                Table_ShoppingList  list      =   new Table_ShoppingList();
                list.open(id,db);
                // The list is loaded only for the name in the message; if open finds no row, the
                // name stays empty and the dialog still appears. The delete runs from the Yes
                // button, so the method returns true before the user answers; it returns false
                // only when something here throws, after logging.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context,R.string.label_confirm_delete)+" "+list.getFieldListName())
                        .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> delete(context,db,id, confirmShareUpdate,afterDelete))
                        .setNegativeButton(R.string.action_no_no, null).show();
                return  true;
            }
            else
            {
                delete(context,db,id, confirmShareUpdate,afterDelete);
                return true;
            }
        }
        catch (Exception e) { Log.e("delete",e.toString()); return false; }
    }








    /**
     * Get the maximum order so far
     */
    public static int getMaxOrder(SQLiteDatabase db)
    {
        // Sorts descending and takes one row, so orders 1, 3 and 2 give 3; an empty table or any
        // error gives 0.
        int res = 0;
        Cursor c = null;

        try
        {
            c = db.rawQuery("SELECT "+FIELD_SHOPPING_ORDER+" FROM "+TABLE_NAME +" ORDER BY "+FIELD_SHOPPING_ORDER+" DESC LIMIT 1",null);


            if(c!=null && c.getCount()>0 && c.moveToFirst())   res = c.getInt(c.getColumnIndex(FIELD_SHOPPING_ORDER));
        }
        catch (Exception e) { res = 0; }
        finally
        {
            try { if(c!=null){c.close();} c=null; } catch (Exception e2) { res = 0; }
        }
        return res;
    }










    /**
     * Get the total number of lists
     */
    public static int getCount(SQLiteDatabase db)
    {
        // Counts by loading every row and reading the cursor size. The result is 0 for an empty
        // table or a null cursor; if the query or the close throws, 1 is returned.
        int res = 1;
        Cursor c = null;

        try
        {
            c = db.rawQuery("SELECT * FROM "+TABLE_NAME,null);
            res = (c==null)?0:c.getCount();
        }
        catch (Exception e) { e.printStackTrace(); res = 1; }
        finally
        {
            try { if(c!=null){c.close();} c=null; } catch (Exception e2) { e2.printStackTrace(); res = 1; }
        }



        return res;
    }




    /**
     * Get all lists
     */
    public static ArrayList<Table_ShoppingList> getAll(SQLiteDatabase db, boolean historical, String filter, int searchMode)
    {
        // Gives null rather than an empty list when no row matches or anything throws, so callers
        // must check for null.
        ArrayList<Table_ShoppingList> res     =   null;
        Cursor c = null;

        //Parse search terms if any
        try
        {
            //If this is a historical request,
            //then return all lists,
            //else only the ones which are not pending
            String where = historical?"":
                    " WHERE "+ Table_ShoppingList.FIELD_SHOPPING_STATUS
                                +(historical?"=":"<>") +"'"+ SHOPPING_STATUS_PENDING+"' ";


            // The replace wraps each column in IFNULL and joins them with spaces, so "
            // SL.ID,SL.LIST_NAME" becomes "(IFNULL( SL.ID,'')||' '||IFNULL(SL.LIST_NAME,''))" and
            // one NULL column does not blank the whole text.
            String grouped_fields = getAllFields("SL")+",I.ITEM_NAME";

            // LEFT JOINs keep lists that have no items, and grouping by SL.ID folds the
            // one-row-per-item join back into one row per list, ordered by SHOPPING_ORDER. The
            // filter text and the search expression go to QueryMaker, which builds the SQL for
            // searchMode.
            QueryMaker queryMaker = new QueryMaker(null,db);
            queryMaker.select(getAllFields("SL"))
                    .from(Table_ShoppingList.TABLE_NAME + " SL ")
                    .join("LEFT JOIN shopping_list_items SLI " +
                            " ON SLI.SHOPPING_ID"
                                +"=SL."+ Table_ShoppingList.FIELD_ID+" " +
                            " LEFT JOIN shopping_items I "+
                            " ON I.ID"
                                    +"=SLI.ITEM_ID ")
                    .filter(filter)
                    .where(where)
                    .groupBy("SL."+Table_ShoppingList.FIELD_ID)
                    .orderBy(Table_ShoppingList.FIELD_SHOPPING_ORDER,"ASC")
                    .filterFields("(IFNULL("+grouped_fields.replace(",",",'')||' '||IFNULL(")+",''))");

            String searchSQL = queryMaker.generateSearchSQL(searchMode);
            c = db.rawQuery(searchSQL, null);

            if(c!=null && c.getCount()>0)
            {
                res = new ArrayList<>();
                Table_ShoppingList t;

                while(c.moveToNext())
                {
                    t=new Table_ShoppingList();
                    t.setData(c);
                    res.add(t);
                }
            }
            else res = null;
        }
        catch (Exception e) { res = null; }
        finally
        {
            try { if(c!=null){c.close();} c=null; } catch (Exception e2) { res = null; }
        }




        return res;
    }




    /**
     * How do we name the list for save as
     */
    public static String getSaveAsName(SQLiteDatabase db, String name, int loop)
    {
        // Tries the name plus a space and loop, and recurses with loop+1 while getByName finds
        // that name. Example: for "Weekly" with loop 1, if "Weekly 1" exists and "Weekly 2" does
        // not, the result is "Weekly 2". Past 100 the result is the name plus " copy" without any
        // check; an exception returns the plain name.
        String result = name;
        //How many loops have we gone?
        //We can discard this if we go beyond 100
        try
        {
            //This should never happen. But if it does,
            //then we assume the name has taken and its not unique
            if(loop>100)
            {
                result = name + " copy";
            }
            else
            {
                result = name + " " +loop;
                Table_ShoppingList existing = getByName(db, result);
                if(existing!=null) result = getSaveAsName(db,name,loop+1);
            }
        } catch (Exception e) { result = name; }

        return result;
    }






    /**
     * Get by name
     */
    public static Table_ShoppingList getByName(SQLiteDatabase db, String name)
    {
        // Upper-cases both the stored name and the argument to match regardless of case. Returns
        // the first row when several share a name, and null when none match or the query throws.
        Table_ShoppingList  result        =   null;
        Cursor              c           =   null;

        try
        {
            c = db.rawQuery("SELECT "+getAllFields("")
                                    +" FROM "+TABLE_NAME
                                    +"  WHERE UPPER("+FIELD_LIST_NAME+")=?",
                                    new String[]{name.toUpperCase()});

            if(c!=null && c.getCount()>0 && c.moveToFirst())
            {
                result = new Table_ShoppingList();
                result.setData(c);
            }
        }
        catch (Exception e) { result = null; }
        finally { try { if(c!=null){c.close();} c=null; } catch (Exception e2) { result = null; } }

        return result;
    }







    /**
     * Get latest
     */
    public static Table_ShoppingList getLatest(SQLiteDatabase db)
    {
        // Picks the row with the smallest SHOPPING_ORDER, or null for an empty table or an error.
        Table_ShoppingList  result      =   null;
        Cursor              c           =   null;

        try
        {
            c = db.rawQuery("SELECT "+ Table_ShoppingList.getAllFields("")+" "
                    + " FROM " + Table_ShoppingList.TABLE_NAME+" "
                    + " ORDER BY "+Table_ShoppingList.FIELD_SHOPPING_ORDER
                    +" ASC LIMIT 1", null);

            if(c!=null && c.getCount()>0 && c.moveToFirst())
            {
                //Prepare the list
                result = new Table_ShoppingList();
                result.setData(c);
            }
        }
        catch (Exception e) { result = null; }
        finally { try { if(c!=null){c.close();} c=null; } catch (Exception e2) { result = null; } }


        return result;
    }







}
