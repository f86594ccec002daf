/*
 * Supplies SQL for the reminders table: its create statement, ALTER TABLE statements that add the
 * message, voice, popup and snooze columns, and data-fix statements. The fixes fill defaults into
 * those columns and remove orphaned reminders. The DELETE joins reminder rows to parent tables
 * from this package's schema and to two tables named by DatabaseMM.
 */
package main.java.com.selvavia._new_ui.database;

import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class Table_Reminders
{
    public static final String TABLE_NAME = "reminders";

    /**
     * The UPDATEs reset RFRQ to 'N' wherever it is 'O' or TYPE is not 'T', and give empty or NULL
     * columns defaults: MSG_MODE and MSG_TRY become 'JAM', VOICE_ENABLED 'T', SNOOZE_TOTAL 0 and
     * POPUP_ENABLED 'F'. The DELETE picks a parent id for each reminder by its TYPE from the
     * left-joined tables. IFNULL turns a missing match into 0, and reminders whose RID is 0 are
     * removed.
     */
    public static String[] getUpdates() {
        return new String[]{
                "UPDATE " + TABLE_NAME + " SET RFRQ='N' WHERE RFRQ='O' OR TYPE<>'T' ",
                "UPDATE " + TABLE_NAME + " SET MSG_MODE='JAM',MSG_TRY='JAM' WHERE MSG_MODE='' OR MSG_MODE IS NULL ",
                "UPDATE " + TABLE_NAME + " SET VOICE_ENABLED='T' WHERE VOICE_ENABLED='' OR VOICE_ENABLED IS NULL ",
                "UPDATE " + TABLE_NAME + " SET SNOOZE_TOTAL=0 WHERE SNOOZE_TOTAL='' OR SNOOZE_TOTAL IS NULL ",
                "UPDATE " + TABLE_NAME + " SET POPUP_ENABLED='F' WHERE POPUP_ENABLED='' OR POPUP_ENABLED IS NULL ",
                "DELETE FROM " + TABLE_NAME + " WHERE ID IN( SELECT ID FROM (SELECT R.ID,IFNULL(CASE R.TYPE WHEN 'S' THEN S.ID WHEN 'T' THEN T.ID  WHEN 'C' THEN MS.id WHEN 'F' THEN F.id WHEN 'P' THEN SR.ID WHEN 'M' THEN MR.ID  WHEN 'G' THEN CE.id END, 0) RID " +
                        " FROM " + TABLE_NAME + " R" +
                        " LEFT JOIN scribble S ON S.ID=R.PID AND S.SCRIBBLE_TYPE='S' AND R.TYPE='S'" +
                        " LEFT JOIN todo_list T ON T.ID=R.PID AND R.TYPE='T'" +
                        " LEFT JOIN medicines_schedules MS ON MS.ID=R.PID AND R.TYPE='C'" +
                        " LEFT JOIN festivals F ON F.ID=R.PID AND R.TYPE='F'" +
                        " LEFT JOIN contact_events CE ON CE.ID=R.PID AND R.TYPE='G'" +
                        ") LEFT JOIN " + DatabaseMM.TBL_PROJECT_SCHEDULE_REMINDER + " SR ON SR.ID=R.PID AND R.TYPE='M' " +
                        "LEFT JOIN " + DatabaseMM.TBL_MILESTONE_REMINDER + " MR ON MR.ID=R.PID AND R.TYPE='M') " +
                        " WHERE RID=0)"
        };
    }

    public static String getCreateTable() {
        // ID is a plain INTEGER PRIMARY KEY without AUTOINCREMENT. PID holds the id of the parent
        // row that TYPE selects.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(ID INTEGER PRIMARY KEY," +
                "TYPE VARCHAR(1), " +
                "PID INTEGER, " +
                "REMINDER VARCHAR(1), " +
                "REMIND_ON DATETIME, " +
                "RFRQ VARCHAR(1)," +
                "RFRQDAYS INTEGER, " +
                "REMINDED VARCHAR(1), " +
                "MSG_MODE VARCHAR(10)," +
                "MSG_TRY VARCHAR(10), " +
                "VOICE_ENABLED VARCHAR(1)," +
                "POPUP_ENABLED VARCHAR(1)," +
                "SNOOZE_TOTAL DOUBLE" +
                ") ";
    }

    public static String[] getUpgradeTable() {
        // These add the columns that the default-filling UPDATEs in getUpdates() write.
        return new String[]{
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN MSG_MODE VARCHAR(10)",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN MSG_TRY VARCHAR(10)",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN VOICE_ENABLED VARCHAR(1)",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN SNOOZE_TOTAL DOUBLE",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN POPUP_ENABLED VARCHAR(1)"
        };
    }
}
