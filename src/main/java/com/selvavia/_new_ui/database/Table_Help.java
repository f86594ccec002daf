/*
 * Runs text searches over the help_indexed table and supplies its create SQL. openSearch builds a
 * search query through QueryMaker, runs it, and copies each result row into a ContentValues.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Table_Help {

    public static final String TABLE_NAME = "help_indexed";

    /**  SEARCH  * */
    public static ArrayList<ContentValues> openSearch(SQLiteDatabase db, String text, int sound_matcher_tune){
        ArrayList<ContentValues> res = new ArrayList();
        Cursor c = null;

        try{
            QueryMaker qm = new QueryMaker(null, db);
            // The chain builds one SELECT over HELP_FILE and HELP_TEXT. It is grouped by file and
            // sorted by file name, and sound_matcher_tune is passed to the SQL generator.
            String qry = qm.
                    select("HELP_FILE,HELP_TEXT").
                    from(Table_Help.TABLE_NAME).
                    filter(text).
                    where("").
                    groupBy("HELP_FILE").
                    orderBy("HELP_FILE", "ASC").
                    filterFields("(IFNULL(" + "HELP_FILE,HELP_TEXT".replace(",", ",'')||' '||IFNULL(") + ",''))").
                    generateSearchSQL(sound_matcher_tune);

            c = db.rawQuery(qry, null);
            if( c!=null ){
                if( c.getCount()>0 ){
                    while ( c.moveToNext() ){
                        res.add(Http.cursorToContentValues(c));
                    }
                }
            }
        }catch (Exception exc){
            // Failures are logged, not thrown, so the caller gets whatever rows were collected
            // before the error, possibly none.
            Log.e(".openSearch", exc.toString());
        }finally{
            // The cursor is closed here whether the query succeeded or not.
            try{ if( c!=null ){ c.close(); } }catch (Exception e){ Log.e(".openSearch", e.toString()); }
        }
        return res;
    }

    /**  CREATE TABLE  */
    public static String getCreateTable(){
        String qry="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                +"HELP_FILE VARCHAR(100) PRIMARY KEY, "
                +"HELP_TEXT MEMO) ";
        return qry;
    }
    public static String[] getUpdates() {
        String[] updates = {};
        return updates;
    }

    public static String[] getUpgradeTable() {
        String[] upgrades = {};
        return upgrades;
    }
}
