/*
 * Holds the SQLite schema for members, projects, milestones, schedules, reminders and period
 * cycles, and opens one shared database for the process. create opens the database once and stores
 * it in dataInstance, then calls initDb and backup. initDb runs every CREATE statement, then every
 * migration statement, then reInitEventsTable, which fills empty template tables from a bundled
 * projects.db asset. All SQL errors from that path are logged or ignored rather than thrown, so
 * callers always get a handle back. The remaining static helpers hash strings and move or delete
 * files.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class DatabaseMM {

    /**
     * Table names are read when the class initialises to build tableList and updateList, so
     * reassigning one of these non-final fields later renames nothing in those statements.
     */
    public static String TBL_MEMBERS = "members";
    public static String TBL_MEMBER_GROUPS = "contact_groups";
    public static String TBL_PROJECTS = "projects";
    public static String TBL_PROJECT_SCHEDULE = "project_schedule";
    public static String TBL_PROJECT_SCHEDULE_REMINDER = "project_schedule_reminders";
    public static String TBL_TEMPLATE_PROJECTS = "template_projects";
    public static String TBL_TEMPLATE_PROJECT_SCHEDULE = "template_project_schedule";
    public static String TBL_MILESTONES = "milestones";
    public static String TBL_MILESTONE_ITEMS = "milestone_items";
    public static String TBL_MILESTONE_REMINDER = "milestone_reminders";
    public static String TBL_TEMPLATE_MILESTONES = "template_milestones";
    public static String TBL_TEMPLATE_MILESTONE_ITEMS = "template_milestone_items";
    public static String TBL_TEMPLATE_MILESTONE_ITEM_TYPES = "template_milestone_item_types";
    public static String TBL_TEMPLATE_MILESTONE_POINTS = "template_milestone_points";
    public static String TBL_TEMPLATE_MILESTONE_ITEM_CONTENTS = "template_milestone_items_contents";
    public static String TBL_CYCLES = "period_cycles";
    public static String TBL_CYCLE_DAYS = "period_cycle_days";

    public static String TBL_DATA_REMINDER = "reminders";
    public static String TBL_NOTIFICATION_LIST = "notification_list";
    public static String TBL_DATA_ATTACHS = "data_attached";
    public static String TBL_PARA = "para";
    public static String TBL_SETTINGS = "settings";

    /**
     * Process-wide guard that makes initDb run its schema and template work at most once, even if
     * create or initDb is called again.
     */
    public static boolean updateComplete = false;
    /**
     * DDL for every table, run in array order by initDb. Each statement uses IF NOT EXISTS, so
     * running it against an existing database changes nothing and existing columns are left alone.
     * Most tables use ON CONFLICT REPLACE on the ID, so inserting an existing ID overwrites that
     * row. The members table uses a plain INTEGER PRIMARY KEY, so a duplicate ID there fails
     * instead.
     */
    public static String[] tableList = {
            // Members --------------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_MEMBERS + "" +
                "(ID INTEGER PRIMARY KEY," +
                "GRP_ID INTEGER, NAME VARCHAR(50), NICKNAME VARCHAR(50)," +
                "GENDER VARCHAR(20),DOB DATETIME,AGE INTEGER," +
                "PHOTO_URI VARCHAR(30),CONTACT_INFO MEMO," +
                "NARRATION MEMO," +
                "HEALTH_INFO MEMO," +
                "HEALTH_ALERTS VARCHAR(1)," +
                "ALERT_REF1 VARCHAR(50)," +
                "ALERT_REF2 VARCHAR(50)," +
                "ALERT_REF_NO VARCHAR(20)," +
                "HEALTH_BLOOD_GRP VARCHAR(6)," +
                "HEALTH_BP_H INTEGER," +
                "HEALTH_BP_L INTEGER," +
                "HEALTH_BP_ON DATE," +
                "HEALTH_SUGAR DOUBLE (23, 2)," +
                "HEALTH_SUGAR_ON DATE," +
                "HEALTH_ALLERGIES MEMO," +
                "CONTACT_ID INTEGER," +
                "LOOKUP_KEY VARCHAR(255)," +
                "ALL_NUMBERS VARCHAR(255)," +
                "FCM_TOKEN MEMO" +
                ") ",

            // Project Templates --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_PROJECTS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "PROJECT_NAME VARCHAR(100)," +
                "PROJECT_DURATION INTEGER, " +
                "PROJECT_DURATION_TYPE VARCHAR (1) DEFAULT 'D'," +
                "PROJECT_TYPE VARCHAR (1) DEFAULT 'P'," +
                "PARENT_PROJECT INTEGER," +
                "PARENT_SCHEDULE INTEGER" +
                ") ",

            // Project Schedule Template --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_PROJECT_SCHEDULE + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT UNIQUE," +
                "PRID INTEGER DEFAULT (0)," +
                "PID INTEGER DEFAULT (0)," +
                "EVENT_NAME VARCHAR (50)," +
                "EVENT_AFTER_TYPE VARCHAR (1) DEFAULT D," +
                "EVENT_AFTER INTEGER DEFAULT (0), " +
                "ALERT_BEFORE_TYPE VARCHAR (1) DEFAULT D, " +
                "ALERT_BEFORE INTEGER DEFAULT (0)," +
                "INCOMPLETE_REMINDER VARCHAR (1) DEFAULT F," +
                "INCOMPLETE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "INCOMPLETE_AFTER INTEGER DEFAULT (0)," +
                "FAILURE_REMINDER VARCHAR (1) DEFAULT F," +
                "FAILURE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "FAILURE_AFTER INTEGER DEFAULT (0), " +
                "DOCTOR_REMINDER VARCHAR (1) DEFAULT F," +
                "DOCTOR_REMINDER_AFTER_TYPE VARCHAR (1) DEFAULT D," +
                "DOCTOR_REMINDER_AFTER INTEGER DEFAULT (0), " +
                "DESCRIPTION MEMO" +
                ") ",

            // Projects --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_PROJECTS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "PID INTEGER, " +
                "MID INTEGER, " +
                "PROJECT_NAME VARCHAR(100), " +
                "PROJECT_DURATION INTEGER, " +
                "PROJECT_DURATION_TYPE VARCHAR (1) DEFAULT 'D'," +
                "ENTRY_TIME DATETIME, " +
                "START_DATE DATETIME, " +
                "END_DATE DATETIME, " +
                "DESCRIPTION MEMO," +
                "PROJECT_TYPE VARCHAR (1) DEFAULT 'P'," +
                "PARENT_PROJECT INTEGER," +
                "PARENT_SCHEDULE INTEGER" +
                ") ",

            // Project Schedules --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_PROJECT_SCHEDULE + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "PID INTEGER, " +
                "SID INTEGER, " +
                "EVENT_NAME VARCHAR(100), " +
                "ENTRY_TIME DATETIME, " +
                "START_DATE DATETIME, " +
                "END_DATE DATETIME," +
                "COMPLETED_DATE DATETIME, " +
                "DESCRIPTION MEMO, " +
                "SCHEDULE_STATUS VARCHAR(4) DEFAULT 'IDLE', " +
                "ALERT_BEFORE_TYPE VARCHAR (1) DEFAULT D, " +
                "ALERT_BEFORE INTEGER DEFAULT (0)," +
                "INCOMPLETE_REMINDER VARCHAR (1) DEFAULT F," +
                "INCOMPLETE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "INCOMPLETE_AFTER INTEGER DEFAULT (0)," +
                "FAILURE_REMINDER VARCHAR (1) DEFAULT F," +
                "FAILURE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "FAILURE_AFTER INTEGER DEFAULT (0), " +
                "DOCTOR_REMINDER VARCHAR (1) DEFAULT F," +
                "DOCTOR_REMINDER_AFTER_TYPE VARCHAR (1) DEFAULT D," +
                "DOCTOR_REMINDER_AFTER INTEGER DEFAULT (0)" +
                ") ",

            // Project Schedule Reminders --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_PROJECT_SCHEDULE_REMINDER + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "PID INTEGER, " +
                "SID INTEGER, " +
                "ALERT_WHAT VARCHAR(30)" +
                ") ",

            // Milestone Templates --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_MILESTONES + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "MILESTONE_NAME VARCHAR (100), " +
                "MILESTONE_DURATION INTEGER, " +
                "MILESTONE_DURATION_TYPE VARCHAR (1) DEFAULT 'D'" +
                ")",

            // Milestone Items Template --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_MILESTONE_ITEMS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT UNIQUE, " +
                "PARENT_ID INTEGER DEFAULT (0), " +
                "MID INTEGER DEFAULT (0), " +
                "ITEM_TYPE VARCHAR (4), " +
                "ITEM_NAME VARCHAR (50), " +
                "ITEM_AFTER_TYPE VARCHAR (1) DEFAULT D,"+
                "ITEM_AFTER INTEGER DEFAULT (0), " +
                "ALERT_BEFORE_TYPE VARCHAR (1) DEFAULT D, " +
                "ALERT_BEFORE INTEGER DEFAULT (0), " +
                "INCOMPLETE_REMINDER VARCHAR (1) DEFAULT F, " +
                "INCOMPLETE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "INCOMPLETE_AFTER INTEGER DEFAULT (0), " +
                "FAILURE_REMINDER VARCHAR (1) DEFAULT F, " +
                "FAILURE_AFTER_TYPE VARCHAR (1) DEFAULT D,"+
                "FAILURE_AFTER INTEGER DEFAULT (0)," +
                "DOCTOR_REMINDER VARCHAR (1) DEFAULT F, " +
                "DOCTOR_REMINDER_AFTER_TYPE VARCHAR (1) DEFAULT D,"+
                "DOCTOR_REMINDER_AFTER INTEGER DEFAULT (0)," +
                "DESCRIPTION MEMO"+
                ")",

            // Milestone Items Types --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_MILESTONE_ITEM_TYPES + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "PCODE VARCHAR (4)," +
                "DESCRIPTION VARCHAR (50)" +
                ")",

            // Milestone Points Template --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_MILESTONE_POINTS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "MID INTEGER," +
                "IID INTEGER," +
                "ITEM_TYPE VARCHAR (4)," +
                "ITEM_NAME TEXT," +
                "ITEM_DESCRIPTION TEXT" +
                ")",

            // Milestone Items Contents --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_TEMPLATE_MILESTONE_ITEM_CONTENTS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, " +
                "MID INTEGER, " +
                "IID INTEGER," +
                "CONTENT_TYPE VARCHAR (1), " +
                "CONTENT_MODE VARCHAR (4), " +
                "CONTENT_URL TEXT," +
                "CONTENT_ORDER INTEGER, " +
                "THUMB_URL TEXT, " +
                "LOCAL_FILE TEXT" +
                ")",

            // Milestones --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_MILESTONES + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "MID INTEGER, " +
                "MEMBER_ID INTEGER, " +
                "MILESTONE_NAME VARCHAR(100), " +
                "MILESTONE_DURATION INTEGER, " +
                "MILESTONE_DURATION_TYPE VARCHAR (1) DEFAULT 'D'," +
                "ENTRY_TIME DATETIME, " +
                "START_DATE DATETIME, " +
                "END_DATE DATETIME, " +
                "DESCRIPTION MEMO" +
                ") ",

            // Milestone Items --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_MILESTONE_ITEMS + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT UNIQUE," +
                "MID INTEGER DEFAULT (0), " +
                "IID INTEGER DEFAULT (0)," +
                "ITEM_TYPE VARCHAR (4), " +
                "ITEM_NAME VARCHAR (50), " +
                "ENTRY_TIME DATETIME, " +
                "START_DATE DATETIME, " +
                "END_DATE DATETIME, " +
                "COMPLETED_DATE DATETIME, " +
                "DESCRIPTION MEMO, " +
                "ITEM_STATUS VARCHAR(4) DEFAULT 'IDLE', " +
                "ALERT_BEFORE_TYPE VARCHAR (1) DEFAULT D, " +
                "ALERT_BEFORE INTEGER DEFAULT (0)," +
                "INCOMPLETE_REMINDER VARCHAR (1) DEFAULT F," +
                "INCOMPLETE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "INCOMPLETE_AFTER INTEGER DEFAULT (0)," +
                "FAILURE_REMINDER VARCHAR (1) DEFAULT F," +
                "FAILURE_AFTER_TYPE VARCHAR (1) DEFAULT D, " +
                "FAILURE_AFTER INTEGER DEFAULT (0), " +
                "DOCTOR_REMINDER VARCHAR (1) DEFAULT F," +
                "DOCTOR_REMINDER_AFTER_TYPE VARCHAR (1) DEFAULT D," +
                "DOCTOR_REMINDER_AFTER INTEGER DEFAULT (0)" +
                ") ",

            // Milestone Reminders --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_MILESTONE_REMINDER + " (" +
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "MID INTEGER, " +
                "IID INTEGER, " +
                "ALERT_WHAT VARCHAR(30)" +
                ") ",

            // Menstrual Cycles --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_CYCLES +
                "(ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "FLOW_START DATE, FLOW_END DATE, FLOW_END_AUTO VARCHAR(1), CYCLE_DURN INTEGER)",

            // Menstrual Cycle Days --------------------
            "CREATE TABLE IF NOT EXISTS " + TBL_CYCLE_DAYS +
                "(ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "CYCLE_DATE DATE, PERIOD INTEGER, PROGRESS INTEGER, PROGRESS_STR VARCHAR(25))"

    };

    /**
     * Migrations that bring older databases up to the columns in tableList; they run after it on
     * every first initDb call. Errors are swallowed, which makes reruns harmless. On a fresh
     * install, for example, ADD COLUMN HEALTH_ALERTS fails with a duplicate-column error and is
     * ignored. The seed row with ID 0 fails on later runs because members has no ON CONFLICT
     * REPLACE. A new column must be added both to its CREATE statement and here.
     */
    public static String[] updateList = {
            "INSERT INTO " + TBL_MEMBERS + " (ID,GRP_ID,NAME,NICKNAME,GENDER,DOB,AGE,PHOTO_URI,CONTACT_INFO,NARRATION,HEALTH_INFO)" +
                "VALUES(0,0,'Me',NULL,'Female',NULL,0,NULL,NULL,NULL,NULL)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_ALERTS VARCHAR(1)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN ALERT_REF1 VARCHAR(50)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN ALERT_REF2 VARCHAR(50)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN ALERT_REF_NO VARCHAR(20)",
            "ALTER TABLE " + TBL_TEMPLATE_PROJECTS + " ADD COLUMN PARENT_PROJECT INTEGER",
            "ALTER TABLE " + TBL_TEMPLATE_PROJECTS + " ADD COLUMN PARENT_SCHEDULE INTEGER",
            "ALTER TABLE " + TBL_PROJECTS + " ADD COLUMN PARENT_PROJECT INTEGER",
            "ALTER TABLE " + TBL_PROJECTS + " ADD COLUMN PARENT_SCHEDULE INTEGER",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_BLOOD_GRP VARCHAR(6)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_BP_H INTEGER",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_BP_L INTEGER",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_BP_ON DATE",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_SUGAR DOUBLE (23, 2)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_SUGAR_ON DATE",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN HEALTH_ALLERGIES MEMO",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN CONTACT_ID INTEGER",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN LOOKUP_KEY VARCHAR(255)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN ALL_NUMBERS VARCHAR(255)",
            "ALTER TABLE " + TBL_MEMBERS + " ADD COLUMN FCM_TOKEN MEMO"
    };

    /**
     * Shared handle filled by create and read by backup; once set it is never reopened, so every
     * caller shares the same connection.
     */
    public static SQLiteDatabase dataInstance = null;
    /**
     * Returns the cached handle if one exists; otherwise it opens the database, initialises it and
     * runs a backup. dbDir must be non-null: an empty string selects the app's private database
     * directory, and any other value is joined with dbName using '/'.
     */
    public static SQLiteDatabase create(Context context, String dbName, String dbDir) {
        if(dataInstance==null) {
            if(dbDir.equals("")) {
                dataInstance = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            } else {
                // The custom directory is used only when the external storage root reports it is
                // writable; otherwise the handle stays null and the fallback below applies.
                File mExtStore = Environment.getExternalStorageDirectory();
                if(mExtStore.canWrite()) {
                    dataInstance = context.openOrCreateDatabase(dbDir + '/' + dbName, Context.MODE_PRIVATE, null);
                } else {
                    dataInstance = null;
                    Log.e("DatabaseMM.create."+dbName, "No Write Permission at "+mExtStore);
                }
            }

            // Fallback so create does not return null: a failed external-storage check still ends
            // with a database opened by name in the app's private area.
            if(dataInstance==null) {
                Log.e("DatabaseMM.create."+dbName, "Creating DB Locally...!!!");
                dataInstance = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            }
            // Schema creation must come before backup, and both run only on the first successful
            // open because of the null check above.
            initDb(dataInstance);
            backup();
        }
        return dataInstance;
    }

    /**
     * Sets the guard before doing any work, so a failure partway through is not retried in the
     * same process. The order matters: tables must exist before the migrations and before
     * reInitEventsTable queries them.
     */
    public static void initDb(SQLiteDatabase db) {
        if(updateComplete) return;
        updateComplete = true;
        try {
            for (int i = 0; i < tableList.length; i++) {
                // Passing false makes execSQL swallow failures silently, so the surrounding catch
                // only fires for errors raised outside db.execSQL.
                execSQL(db, tableList[i], false);
            }
        } catch (Exception e) {
            Log.e("init.tableList", e.toString());
        }
        try {
            for (int i = 0; i < updateList.length; i++) {
                execSQL(db, updateList[i],false);
            }
        } catch (Exception e) {
            Log.e("init.updateList", e.toString());
        }
        // Uses ActivityEx.appContext rather than a context parameter, so that static context must
        // already be set when create runs.
        reInitEventsTable(ActivityEx.appContext, db);
    }

    /**
     * Copies the bundled projects.db asset into the cache directory, opens it as a second database
     * and copies each listed template table into db when db's copy is empty. The cache file is
     * deleted in the outer finally whether or not the copy succeeded, so no stale copy is left for
     * the next run.
     */
    public static void reInitEventsTable(Context context, SQLiteDatabase db) {
        File events = null;
        try {
            events = new File(context.getCacheDir(), "projects.db");
            copyAssetTo(context, "projects.db", events);

            // copyAssetTo logs instead of throwing, and it removes any old copy first, so this
            // existence check is how a failed copy is detected.
            if(events.exists()) {
                SQLiteDatabase tempDB = null;
                try {
                    tempDB = context.openOrCreateDatabase(events.getPath(), Context.MODE_PRIVATE, null);
                    // Only template tables are seeded; user data tables such as projects and
                    // milestones are never touched here.
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_PROJECTS);
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_PROJECT_SCHEDULE);
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_MILESTONES);
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_MILESTONE_ITEMS);
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_MILESTONE_ITEM_TYPES);
                    moveDataIfEmpty(db, tempDB, TBL_TEMPLATE_MILESTONE_POINTS);
                } finally {
                    // The temporary database is closed before the outer finally deletes its file.
                    if (tempDB != null) tempDB.close();
                }
            }
        } catch(Exception e) {
            Log.e("reInitEventsTable", e.toString());
        } finally {
            try {
                if (events != null && events.exists()) events.delete();
            } catch (Exception delE) {
                delE.printStackTrace();
            }
        }
    }

    /**
     * Fills tableName in targetDB from sourceDB only when targetDB's table has no rows, so user
     * edits to already-populated templates survive later runs. If the target table cannot be
     * queried, for example because it does not exist, the method logs and returns without copying.
     */
    private static void moveDataIfEmpty(SQLiteDatabase targetDB, final SQLiteDatabase sourceDB, final String tableName) {
        try {
            Cursor c = null;
            try {
                c = targetDB.rawQuery("SELECT * FROM "+tableName, null);
            } catch(Exception ce) {
                android.util.Log.e("moveDataIfEmpty", ce.toString());
                return;
            }
            try {
                // Zero rows, or no cursor at all, counts as empty; a table with even one row is
                // left as it is.
                if(c == null || c.getCount()==0) {
                    // Empty where clause removes every row, which is a no-op on a table just found
                    // empty.
                    targetDB.delete(tableName,"",null);
                    Cursor sc = null;
                    try {
                        sc = sourceDB.rawQuery("SELECT * FROM " + tableName, null);
                        if (sc != null) {
                            if (sc.getCount() > 0) {
                                while (sc.moveToNext()) {
                                    // Each source row is converted by Http.cursorToContentValues
                                    // and inserted row by row. Any ID values included in it land
                                    // under the targets' ON CONFLICT REPLACE keys.
                                    ContentValues cVal = Http.cursorToContentValues(sc);
                                    targetDB.insert(tableName, null, cVal);
                                }
                            }
                        }
                    } finally {
                        if (sc != null) sc.close();
                    }
                }
            } finally {
                // The target cursor is closed on every path, including when the copy throws,
                // before the outer catch logs the error.
                if(c!=null) c.close();
            }
        } catch(Exception e) {
            android.util.Log.e("moveDataIfEmpty", e.toString());
        }
    }

    /**
     * Overwrites `to` with the bytes of the named asset. Any existing regular file is deleted
     * first, and all exceptions are logged, not thrown, so callers must check whether the file
     * exists afterwards.
     */
    public static void copyAssetTo(Context context, String assetPath, File to) {
        try {
            if (to.exists() && to.isFile()) to.delete();
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = context.getAssets().open(assetPath);
                // The output file is created only after the asset opens, so a missing asset leaves
                // no file behind.
                out = new FileOutputStream(to);
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream; len can be shorter than the buffer on the last
                // chunk, so only len bytes are written. A 2500-byte asset, for example, is written
                // in chunks of 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) try { in.close(); } catch (Exception ie) {}
                if (out != null) {
                    try { out.close(); }
                    catch (Exception oe) {
                        android.util.Log.e("copyAssetTo", oe.toString());
                    }
                }
            }
        } catch(Exception e) {
            android.util.Log.e("copyAssetTo", e.toString());
        }
    }

    /**
     * Runs one statement and never throws. isDDL only decides whether a failure and its SQL are
     * logged; with false, errors vanish, which the migration list relies on.
     */
    public static void execSQL(SQLiteDatabase db, String sql, boolean isDDL) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            if(isDDL) {
                Log.e("DatabaseMM::execSQL", e.toString());
                Log.e("DatabaseMM::execSQL:SQL", sql);
            }
        }
    }

    /**
     * Does nothing unless PROGRAM_DIR/databases already exists as a directory. When the database
     * file exists, it builds a timestamped name and passes the file and that target to
     * FileUtils.moveFile with overwrite set to false. It reads dataInstance, so it must run after
     * create has set it.
     */
    public static void backup() {
        try {
            File dirB = new File(DirHelper.PROGRAM_DIR+"/databases");
            if(!dirB.exists() || !dirB.isDirectory()) return;
            File dbfile = new File(dataInstance.getPath());
            if(dbfile.exists() && dbfile.isFile()) {
                // Removes ':' and '-' and turns spaces into '_'. For example, a value shaped like
                // "YYYY-MM-DD HH:MM:SS" becomes "YYYYMMDD_HHMMSS", which makes it a file-name-safe
                // prefix.
                String dateTime = DateUtils.getDateTimeStr().replace(":","").replace("-","").replace(" ","_");
                String fileN = dateTime+"_"+dbfile.getName();
                File backupFile = new File(DirHelper.PROGRAM_DIR+"/databases", fileN);
                FileUtils.moveFile(dbfile, backupFile, false);
            }
        } catch(Exception e) {
            Log.e("backup", e.toString());
        }
    }

    /**
     * Returns the lowercase hex MD5 of str encoded with the platform default charset, always 32
     * characters for the 16-byte digest, or null if hashing fails.
     */
    public static String MD5(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(str.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing in 0x100 forces three hex digits so that substring(1,3) keeps a leading
                // zero. Byte 0x0A, for example, becomes 0x10A, which formats as "10a", and the
                // substring gives "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("MD5", e.toString());
        }
        return null;
    }

    /**
     * Moves each regular file directly inside srcPath to targetPath under the same name;
     * subdirectories and their contents are skipped. A missing or non-directory source does
     * nothing, and errors are logged rather than thrown.
     */
    public static void moveFiles(String srcPath, String targetPath, boolean overwrite) {
        try {
            File src = new File(srcPath);
            if(src.exists() && src.isDirectory()) {
                File[] files = src.listFiles();
                // listFiles returns null on an I/O error, which is treated as nothing to move.
                if(files==null) return;
                for (File fs: files){
                    if(fs.isFile()) FileUtils.moveFile(fs, new File(targetPath, fs.getName()), overwrite);
                }
            }
        } catch(Exception e) {
            Log.e("moveFiles", e.toString());
        }
    }

    /**
     * Recursively empties dirPath and removes it too when deleteDir is true.
     */
    public static void cleanupDir(String dirPath, boolean deleteDir) {
        File dir = new File(dirPath);
        for(File f: dir.listFiles()) {
            if(f.isDirectory()) {
                // The recursive call passes false so the child directory is only emptied there;
                // the f.delete() that follows then removes it once it is empty.
                cleanupDir(f.getAbsolutePath(), false);
            }
            f.delete();
        }
        // A directory can only be deleted once empty, which is why this runs after the loop.
        if(deleteDir) dir.delete();
    }

}
