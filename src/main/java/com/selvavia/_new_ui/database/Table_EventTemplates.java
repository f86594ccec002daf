/*
 * Reads, filters and replaces message templates in the event_templates table. The id lookups, the
 * filtered list and the version list build their SQL from strings and return null when no row is
 * found. They close their cursor in finally and let any exception reach the caller; only saveList
 * catches its own exceptions. getFields supplies the shared column list and adds a constant 'F'
 * column named bmore to every row.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui._server_api.ResponseData_Templates;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class Table_EventTemplates {
    public final static String
            TABLE_NAME                      = "event_templates"
    ;

    /**
     * replace acts only on the literal, so prefix is put before the first name here and after each
     * comma. Prefix "t." gives t.id,t.sid,...,t.version_no,'F' bmore; an empty prefix gives the
     * bare names.
     */
    public static String getFields(String prefix){
        return prefix + "id,sid,name,message_subject,message_text,template_typ,festival,greeting,version_no"
                .replace(",", ","+prefix) + ",'F' bmore ";
    }

    /**
     * The left joins add the festival's event_title and the greeting's name by matching their sid.
     * A template without a match still comes back, with those two values null.
     */
    public static ContentValues get(SQLiteDatabase db, int id){
        Cursor cursor = null;
        try{
            String fields = getFields("t.") + ",f.event_title,g.name greeting_name ",
                    query = "SELECT " + fields + " FROM " + TABLE_NAME + " t " +
                            " LEFT JOIN festivals f on f.sid=t.festival " +
                            " LEFT JOIN greetings g on g.sid=t.greeting " +
                            " WHERE t.ID='" + id + "' ";
            cursor = db.rawQuery(query, null);
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return Http.cursorToContentValues(cursor);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }
    
    public static String getName(SQLiteDatabase db, int id){
        Cursor cursor = null;
        try{
            String query = "SELECT name FROM " + TABLE_NAME + " WHERE ID='" + id + "' ";
            cursor = db.rawQuery(query, null);
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                return cursor.getString(cursor.getColumnIndex("name"));
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }
    
    public static String getTemplateText(SQLiteDatabase db, int id){
        Cursor cursor = null;
        try{
            String query = "SELECT message_text FROM " + TABLE_NAME + " WHERE ID='" + id + "' ";
            cursor = db.rawQuery(query, null);
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                return cursor.getString(cursor.getColumnIndex("message_text"));
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Lists each row with a positive sid as "sid=version_no"; e.g. sid 12 at version 3 gives
     * "12=3".
     */
    public static List<String> getVersionData(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String query = "SELECT sid,version_no FROM " + TABLE_NAME + " WHERE SID>0 ";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                List<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    list.add(cursor.getInt(cursor.getColumnIndex("sid")) + "=" + cursor.getInt(cursor.getColumnIndex("version_no")));
                }
                return list;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static ArrayList<ContentValues> getList(SQLiteDatabase db, int festival, int greeting, boolean SType, boolean WType, boolean MType) {
        Cursor cursor = null;
        try {
            String fields = getFields(""),
                    where = "";
            //FILTER START
            if(festival > 0){
                where += " AND festival='"+festival+"' ";
            }
            if(greeting > 0){
                where += " AND greeting='"+greeting+"' ";
            }
            // Builds the allowed template_typ values from the flags; e.g. SType and MType give
            // 'S','M'. With no flag set, no type filter is added and every type matches.
            String selTypes = "";
            if(SType) selTypes += "'S'";
            if(WType) selTypes += (selTypes.isEmpty() ? "" : ",") + "'W'";
            if(MType) selTypes += (selTypes.isEmpty() ? "" : ",") + "'M'";
            if(!selTypes.isEmpty())
                where += " AND template_typ IN (" + selTypes + ") ";
            //FILTER END
            String query = "SELECT " + fields + " FROM " + TABLE_NAME + " WHERE ID>0 " + where + " ORDER BY NAME";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                return Http.cursorToContentValuesList(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * A null or empty list leaves the table unchanged. Otherwise every row with a positive sid is
     * deleted and each entry is inserted; rows without a positive sid stay. The upper-case keys
     * match the lower-case columns because SQLite column names ignore case. An exception ends the
     * loop and is only printed.
     */
    public static void saveList(SQLiteDatabase db, List<ResponseData_Templates> list){
        try{
            if(list != null && list.size() > 0){
                db.delete(TABLE_NAME, " SID > 0", null);
                for(ResponseData_Templates detail : list){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("SID", detail.getId());
                    contentValues.put("NAME", detail.getName());
                    contentValues.put("MESSAGE_SUBJECT", detail.getMessageSubject());
                    contentValues.put("MESSAGE_TEXT", detail.getMessageText());
                    contentValues.put("FESTIVAL", detail.getFestival());
                    contentValues.put("GREETING", detail.getGreeting());
                    contentValues.put("TEMPLATE_TYP", detail.getTemplateType());
                    contentValues.put("VERSION_NO", detail.getVersionNo());
                    db.insert(TABLE_NAME, "ID", contentValues);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it when saveList leaves it out.
     */
    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    "id INTEGER PRIMARY KEY, " +
                    "sid INTEGER, " +
                    "name VARCHAR(50), " +
                    "message_subject, " +
                    "message_text MEMO, " +
                    "template_typ VARCHAR(1)," +
                    "festival INTEGER, " +
                    "greeting INTEGER, " +
                    "version_no INTEGER" +
                ") ";
    }

    public static String[] getUpgradeTable() {
        return new String[]{};
    }

    public static String[] getUpdates() {
        return new String[]{};
    }
}
