/*
 * Maps one row of the word_alternatives table, which pairs a WORD_FROM value with a WORD_TO value,
 * onto a ContentValues map and moves it to and from an SQLiteDatabase. Instances load a row with
 * open or the static lookups, which run a SELECT over getAllFields and copy the first matching
 * cursor row in through setData(Cursor). save writes the same map back, updating by ID when it is
 * positive and inserting otherwise. Static helpers delete and list rows by WORD_FROM and WORD_TO,
 * and getCreateTable, getUpdates and getUpgradeTable supply the schema SQL.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

public class Table_Alternatives
{
    public static final String FIELD_ID          = "ID";
    public static final String FIELD_WORD_FROM = "WORD_FROM";
    public static final String FIELD_WORD_TO = "WORD_TO";

    private static final String TABLE_NAME = "word_alternatives";

    /**
     * Column values keyed by column name; the whole map, including any extra keys, is what save
     * writes.
     */
    private ContentValues mData;

    /**
     * Starts with ID 0 so save treats the object as a new row and getID has a value to unbox.
     */
    public Table_Alternatives()
    {
        mData = new ContentValues();

        this.setID(0);
        this.setFieldWordFrom("");
        this.setFieldWordTo("");
    }

    /**
     * Copies the three columns from the cursor's current row; a null or empty cursor, or one still
     * before its first row, leaves the values unchanged, so callers must move the cursor first.
     */
    public void setData(Cursor cursor)
    {
        if (cursor != null && cursor.getCount() != 0 && cursor.getPosition() >= 0)
        {
            setID(cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
            setFieldWordFrom(cursor.getString(cursor.getColumnIndex(FIELD_WORD_FROM)));
            setFieldWordTo(cursor.getString(cursor.getColumnIndex(FIELD_WORD_TO)));
        }
    }

    /**
     * Merges the given values in, replacing keys already present; keys beyond the three columns
     * are kept and go into the next save, as do those set through setFieldExtra.
     */
    public void setData(ContentValues contentValues)
    {
        mData.putAll(contentValues);
    }

    public ContentValues getData()
    {
        return mData;
    }

    public void setID(int val)
    {
        mData.put(FIELD_ID, val);
    }

    /**
     * getAsInteger returns null when ID is missing or not convertible, and unboxing that null
     * throws.
     */
    public int getID()
    {
        return mData.getAsInteger(FIELD_ID);
    }

    public void setFieldExtra(String fieldName, String val)
    {
        mData.put(fieldName, val);
    }

    public String getFieldExtra(String fieldName)
    {
        return mData.getAsString(fieldName);
    }

    public void setFieldWordFrom(String val)
    {
        mData.put(FIELD_WORD_FROM, val);
    }

    public String getFieldWordFrom()
    {
        return mData.getAsString(FIELD_WORD_FROM);
    }

    public void setFieldWordTo(String val)
    {
        mData.put(FIELD_WORD_TO, val);
    }

    public String getFieldWordTo()
    {
        return mData.getAsString(FIELD_WORD_TO);
    }

    /**
     * Loads the row with the given ID into this object; returns false when no row matches or the
     * query throws, and the values stay as they were in that case.
     */
    public boolean open(int id, SQLiteDatabase sqLiteDatabase)
    {
        Cursor c = null;
        try
        {
            String strSQL = "SELECT " +
                            getAllFields() +
                            " FROM " + TABLE_NAME +
                            "  WHERE ID=?";

            c = sqLiteDatabase.rawQuery(strSQL, new String[]{"" + id});
            if (c != null && c.getCount() > 0 && c.moveToFirst())
            {
                setData(c);
            } else
            {
                return false;
            }
        } catch (Exception e)
        {
            return false;
        } finally
        {
            // A failure while closing also returns false, replacing the true result even when the
            // row was loaded.
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive ID updates that row in place; otherwise every existing row with the same
     * WORD_FROM is removed before the insert, so a word saved this way ends up with one row.
     */
    public void save(SQLiteDatabase sqLiteDatabase)
    {
        if (getID() > 0)
        {
            // All keys in mData are written, including ID itself and any extra fields.
            sqLiteDatabase.update(TABLE_NAME, mData, "ID=?", new String[]{"" + getID()});
        } else
        {
            // A new row replaces any existing alternative for the same word
            Table_Alternatives existingRow = get(sqLiteDatabase, getFieldWordFrom());

            if (existingRow != null)
            {
                this.delete(sqLiteDatabase, getFieldWordFrom());
            }

            // cv is a copy of mData, so removing ID here leaves this object's map intact.
            // Dropping it lets AUTOINCREMENT assign the new ID.
            ContentValues cv = new ContentValues(mData);
            cv.remove(FIELD_ID);
            long newId = sqLiteDatabase.insert(TABLE_NAME, FIELD_ID, cv);
            // SQLiteDatabase.insert returns -1 on failure, so ID becomes -1 and a later save
            // attempts another insert.
            setID((int) newId);
        }
    }

    /**
     * Does nothing for a row that was never saved (ID 0 or less).
     */
    public void delete(SQLiteDatabase sqLiteDatabase)
    {
        if (getID() > 0)
        {
            sqLiteDatabase.delete(TABLE_NAME, "ID=?", new String[]{"" + getID()});
        }
    }

    /**
     * Removes every row whose WORD_FROM equals wordFrom, regardless of this object's ID.
     */
    public void delete(SQLiteDatabase sqLiteDatabase, String wordFrom)
    {
        sqLiteDatabase.delete(TABLE_NAME, "WORD_FROM=?", new String[]{wordFrom});
    }

    /**
     * The id goes into the where clause as a number; returns true only if at least one row was
     * removed, and any exception yields false.
     */
    public static boolean delete(SQLiteDatabase sqLiteDatabase, int id)
    {
        boolean success = false;
        try
        {
            if(sqLiteDatabase.delete(TABLE_NAME,FIELD_ID+"="+id,null)>0) success = true;
        }catch (Exception e){}
        return success;
    }

    /**
     * Each non-empty argument adds one condition: from a and to b give " WORD_FROM=?  AND
     * WORD_TO=? " with arguments [a, b], while only to b gives "  WORD_TO=? ". Returns true when
     * any row was deleted.
     */
    public static boolean delete(SQLiteDatabase sqLiteDatabase, String from, String to)
    {
        boolean success = false;
        try
        {
            String where = "";
            ArrayList<String> args = new ArrayList<>();

            // A null argument throws here, and the catch turns that into false.
            if (!from.isEmpty())
            {
                where += " WORD_FROM=? ";
                args.add(from);
            }
            if (!to.isEmpty())
            {
                where += (where.isEmpty() ? "" : " AND ") + " " + Table_Alternatives.FIELD_WORD_TO + "=? ";
                args.add(to);
            }

            // No filter given: delete every row
            where = (where.isEmpty() ? "1" : where);

            if(sqLiteDatabase.delete(TABLE_NAME,where,args.toArray(new String[0]))>0) success = true;
        }catch (Exception e){}
        return success;
    }

    /**
     * Returns the first row whose WORD_FROM equals wordFrom, or null when none matches or anything
     * throws; save uses this to decide whether to clear older rows.
     */
    public static Table_Alternatives get(SQLiteDatabase sqLiteDatabase, String wordFrom)
    {
        Cursor c = null;
        Table_Alternatives data = null;
        try
        {
            String strSQL = "SELECT " +
                            getAllFields() +
                            " FROM " + TABLE_NAME +
                            "  WHERE WORD_FROM=? ";

            c = sqLiteDatabase.rawQuery(strSQL, new String[]{wordFrom});

            if (c != null && c.getCount() > 0 && c.moveToFirst())
            {
                data = new Table_Alternatives();
                data.setData(c);
            }
        } catch (Exception e)
        {
            return null;
        } finally
        {
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
                return null;
            }
        }
        return data;
    }

    /**
     * Same lookup as get but matching WORD_TO, returning the first such row or null.
     */
    public static Table_Alternatives getFrom(SQLiteDatabase sqLiteDatabase, String wordTo)
    {
        Cursor c = null;
        Table_Alternatives data = null;
        try
        {
            String strSQL = "SELECT " +
                            getAllFields() +
                            " FROM " + TABLE_NAME +
                            "  WHERE WORD_TO=? ";

            c = sqLiteDatabase.rawQuery(strSQL, new String[]{wordTo});

            if (c != null && c.getCount() > 0 && c.moveToFirst())
            {
                data = new Table_Alternatives();
                data.setData(c);
            }
        } catch (Exception e)
        {
            return null;
        } finally
        {
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
                return null;
            }
        }
        return data;
    }

    /**
     * Passes word to QueryMaker as the filter, with WORD_FROM as the filter field and ID DESC
     * ordering. Returns the first row of the generated query, or null when there is none or
     * anything throws.
     */
    public static Table_Alternatives getBest(Context context, SQLiteDatabase sqLiteDatabase, String word)
    {
        Cursor c = null;
        Table_Alternatives data = null;
        try
        {
            String join = "", where = "", groupBy = "ID", orderBy = "ID";

            QueryMaker qm;

            qm = new QueryMaker(context, sqLiteDatabase);
            qm.select(Table_Alternatives.getAllFields());
            qm.from(TABLE_NAME);
            qm.join(join);
            qm.filter(word);
            qm.where(where);
            qm.groupBy(groupBy);
            qm.orderBy(orderBy, "DESC");
            qm.filterFields(Table_Alternatives.FIELD_WORD_FROM);
            String sSQL = qm.generateSearchSQL(0);
            c = sqLiteDatabase.rawQuery(sSQL, null);

            if (c != null && c.getCount() > 0 && c.moveToFirst())
            {
                data = new Table_Alternatives();
                data.setData(c);
            }
        } catch (Exception e)
        {
            return null;
        } finally
        {
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
                return null;
            }
        }


        return data;
    }

    /**
     * Lists rows ordered by WORD_FROM then WORD_TO, filtered by whichever of from and to are
     * non-empty; returns null rather than an empty list when nothing matches or an error occurs,
     * and a null argument counts as an error.
     */
    public static ArrayList<Table_Alternatives> getAll(SQLiteDatabase sqLiteDatabase, String from, String to)
    {
        ArrayList<Table_Alternatives> listData = null;
        Cursor c = null;
        try
        {
            String where = "";
            ArrayList<String> args = new ArrayList<>();

            if (!from.isEmpty())
            {
                where += " AND WORD_FROM=? ";
                args.add(from);
            }
            if (!to.isEmpty())
            {
                where += " AND WORD_TO=? ";
                args.add(to);
            }

            // ID>0 gives a base condition so each filter can be appended with AND; from cat and an
            // empty to yield WHERE ID>0 AND WORD_FROM=? with arguments [cat].
            String strSQL = "SELECT " +
                            Table_Alternatives.getAllFields() +
                            " FROM " + TABLE_NAME +
                            "  WHERE ID>0 "+where+" ORDER BY WORD_FROM,WORD_TO ASC";

            c = sqLiteDatabase.rawQuery(strSQL, args.toArray(new String[0]));
            if (c != null && c.getCount() > 0)
            {
                listData = new ArrayList<>();
                // A fresh cursor sits before its first row, so moveToNext visits every row
                // starting with the first.
                while (c.moveToNext())
                {
                    Table_Alternatives data = new Table_Alternatives();
                    data.setData(c);
                    listData.add(data);
                }
            }
        } catch (Exception e)
        {
            return null;
        } finally
        {
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
                return null;
            }
        }
        return listData;
    }

    /**
     * The leading and trailing spaces let the list sit between SELECT and FROM without extra
     * separators, giving " ID,WORD_FROM,WORD_TO ".
     */
    public static String getAllFields()
    {
        String fields = "" +
                        " " + FIELD_ID + "," +
                        FIELD_WORD_FROM + "," +
                        FIELD_WORD_TO + " ";

        return fields;
    }

    /**
     * AUTOINCREMENT lets save's insert leave ID out and receive the new key.
     */
    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
               "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
               "WORD_FROM VARCHAR(160)," +
               "WORD_TO VARCHAR(10)" +
               ")";
    }

    /**
     * Both schema hooks return empty arrays, so this table has no extra statements to run.
     */
    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }

    public static String[] getUpgradeTable()
    {
        String[] upgradeSQL = new String[]{

        };

        return upgradeSQL;
    }

}
