/*
 * Defines the mylog_types table of log type codes and supplies its SQL: the create statement, an
 * ALTER adding TRN_PARENT, and seed rows. Each type is keyed by the pair (TRN_TYPE, TRN_PARENT),
 * where an empty parent marks a top-level type and a parent code marks a child type. getUpdates
 * chooses its seed list from the Context, so callers must pass one.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.Context;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;

public class Table_MyLogTypes {

    public static final String TABLE_NAME="mylog_types";

    /**
     * Type codes as stored in TRN_TYPE and TRN_PARENT; the seed rows below write the same text as
     * literals, so a changed constant must be changed there too, except TT_MENS, which the child
     * rows reference directly.
     */
    public static final String TT_TODO="TODO", TT_ASST="ASST", TT_PLAC="PLAC", TT_CONT="CONT"
            , TT_CALL="CALL", TT_MEDI="MEDI", TT_FAML="FAML"
            , TT_HLTH="HLTH", TT_SOCL="SOCL", TT_EDU="EDU", TT_PRNT="PRNT"
            , TT_HLTD="HLTD", TT_WELL="WELL"
            , TT_MENS="MENS", TT_BLDG="BLDG", TT_HEAD="HEAD";

    /**
     * Returns four of the codes already quoted and comma separated, with spaces at each end,
     * shaped for insertion into an SQL IN ( ... ) list.
     */
    public static String getSpecialCodes(){
        return " 'TODO', 'MEDI', 'ASST', 'PLAC' ";
    }

    public static String[] getUpgradeTable(){
        return new String[]{
            "ALTER TABLE "+TABLE_NAME+" ADD COLUMN TRN_PARENT VARCHAR(4)"
        };
    }

    /**
     * The UNIQUE constraint with ON CONFLICT REPLACE makes an insert of an existing (TRN_TYPE,
     * TRN_PARENT) pair delete the old row and keep the new one; because ID is not supplied, that
     * type then gets a new ID.
     */
    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
            "TRN_TYPE VARCHAR(4), TRN_PARENT VARCHAR(4), TRN_NAME VARCHAR(50)," +
            "HEALTH_RELATED VARCHAR(4), UNIQUE(TRN_TYPE, TRN_PARENT) ON CONFLICT REPLACE) ";
    }

    /**
     * When ActivityEx.isAppMM(context) is true, sixteen types are seeded; otherwise only the first
     * ten of the same list. Both lists start by creating unique index idxUnique1 on the same pair.
     * Each REPLACE INTO then overwrites a row with the same pair, so running a list again
     * refreshes names and flags instead of adding duplicates.
     */
    public static String[] getUpdates(Context context){
        if(ActivityEx.isAppMM(context)){
            // HEALTH_RELATED is 'T' only for HLTD, MENS, BLDG and HEAD; BLDG and HEAD take TT_MENS
            // as TRN_PARENT, which makes them children of the MENS row.
            return new String[]{
                "CREATE UNIQUE INDEX idxUnique1 ON "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT)",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('TODO','','toDOs','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('ASST','','Assets','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('PLAC','','My Places','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('CONT','','Contacts','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('CALL','','Call History','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('MEDI','','Medicine Schedule','F')",


                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('FAML','','Family','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('HLTH','','Health','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('SOCL','','Social','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('EDU','','Education','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('PRNT','','Parenting','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('HLTD','','Health - Doctor Inputs','T')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('WELL','','Wellness','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('MENS','','Menstrual Issues','T')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('BLDG','"+ Table_MyLogTypes.TT_MENS+"','Bleeding','T')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                "VALUES('HEAD','"+ Table_MyLogTypes.TT_MENS+"','Headache','T')",

            };
        }

        // Rows for PRNT, HLTD, WELL, MENS, BLDG and HEAD are not written here, and this list
        // deletes nothing, so such rows stay if they already exist.
        return new String[]{
                "CREATE UNIQUE INDEX idxUnique1 ON "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT)",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('TODO','','toDOs','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('ASST','','Assets','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('PLAC','','My Places','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('CONT','','Contacts','F')",
                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('CALL','','Call History','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('MEDI','','Medicine Schedule','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('FAML','','Family','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('HLTH','','Health','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('SOCL','','Social','F')",

                "REPLACE INTO "+TABLE_NAME+" (TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED)"+
                        "VALUES('EDU','','Education','F')",
        };
    }

}
