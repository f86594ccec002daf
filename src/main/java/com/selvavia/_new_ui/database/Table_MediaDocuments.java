/*
 * Defines the media_documents table, the data fixes run against it, and the column-adding
 * statement for tables that lack GDRIVE_ID.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_MediaDocuments {


    public static final String TABLE_NAME = "media_documents";

    public static String getCreateTable(){
        String qry="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
                +"ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"MEDIA_NAME VARCHAR(50), "
                +"MEDIA_PATH MEMO, "
                +"MEDIA_DESCRIPTION MEMO, "
                +"MEDIA_KEYS MEMO, "
                +"TIME DATETIME, "
                +"LAST_TIME DATETIME, "
                +"LAST_VIEW DATETIME, "
                +"MEDIA_TYPE VARCHAR(1), "
                +"MEDIA_CATG VARCHAR(4),"
                +"PHY_LOC VARCHAR(50), "
                +"MTYPE VARCHAR(20), "
                +"GDRIVE_ID VARCHAR(100)) ";
        return qry;
    }
    public static String[] getUpdates() {
        String[] updates = {
                "UPDATE media_documents SET MEDIA_TYPE='M' WHERE MEDIA_TYPE='' OR MEDIA_TYPE IS NULL",
                "UPDATE media_documents SET time=LAST_TIME WHERE STRFTIME('%Y',TIME) IS NULL OR CAST(strftime('%Y',TIME) AS INTEGER)<2000 or CAST(strftime('%Y',TIME) AS INTEGER) > 2021"
        };
        return updates;
    }

    public static String[] getUpgradeTable() {
        String[] upgrades = {
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN GDRIVE_ID VARCHAR(100)"
        };
        return upgrades;
    }
}
