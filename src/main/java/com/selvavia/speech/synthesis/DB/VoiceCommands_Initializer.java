/*
 * Seeds and maintains the voice-command rows in commands_list and commands_keywords.
 * InitializeAndRecreate first migrates the legacy menu and other item tables. It then adds menu
 * commands (what 0) and other commands (what 1) only where their ids are missing, and rebuilds the
 * internal commands (what 2) on every call. Only after that does it call
 * CmdArrayData.initializeConstantArrays. makeAdjustments is a separate step keyed on database
 * versions. Exceptions are printed and swallowed at each level, and insertVC catches its own, so
 * one failing command does not stop the ones after it.
 */
package com.selvavia.speech.synthesis.DB;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.CmdArrayData;

public class VoiceCommands_Initializer {

    /**
     * A version of 0 on either side skips all adjustments. The cleanup below runs on any
     * upgrade that crosses from below 19 to 19 or later.
     */
    public static void makeAdjustments(SQLiteDatabase database, int fromVersion, int toVersion) {
        if(fromVersion==0 || toVersion==0)
            return;

        // Upgrades such as 18 to 20 run this delete, but 19 to 20 does not.
        // InitializeOtherKeywords also gives 'reminder' and 'remind' to command 125, so after this
        // delete those keywords stay only on 125.
        if(fromVersion<19 && toVersion>=19){
            try {
                //REMOVE duplicate keywords for reminder/remind command
                database.execSQL(" DELETE FROM commands_keywords WHERE command_keyword IN ('reminder', 'remind') AND command_id=120 ");
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The steps run in order: migrated legacy ids already exist when seeding runs, and
     * CmdArrayData is rebuilt only after both tables are written. If an earlier step throws, the
     * remaining steps are skipped.
     */
    public static void InitializeAndRecreate(SQLiteDatabase database) {
        try {
            Initialize(database);
            RecreateInternalCommands(database);
            CmdArrayData.initializeConstantArrays();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void Initialize(SQLiteDatabase database) {
        try {

            // Migration runs before seeding, so legacy command ids already present make insertVC
            // (forceInsert false) leave those commands and their keywords untouched.
            moveFromOtherTables(database);

            InitializeMenuKeywords(database);
            InitializeOtherKeywords(database);
        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Every call passes what 0 and forceInsert false. An existing command id is kept together with
     * its keywords, and only missing ids are inserted with their keyword lists.
     */
    private static void InitializeMenuKeywords(SQLiteDatabase database) {
        try {
            insertVC(database, 500, "Custom Commands", "Custom Commands", 0, false, new String[]{"execute", "command", "custom command", "my command"});
            
            insertVC(database, 1000, "Scribbles", "Say scribble followed by the contents", 0, false, new String[]{"scribble", "note", "not", "dribble", "triple", "remember"});
            insertVC(database, 2000, "toDO List", "Open toDo List", 0, false, new String[]{"todo list", "to do list", "to-do list", "todo", "to-do", "task", "to do"});
            insertVC(database, 3000, "My Diary", "Open My Diary", 0, false, new String[]{"my diary", "personal diary", "diary"});
            insertVC(database, 3100, "My Events", "Open My Events", 0, false, new String[]{"my log", "log", "my event", "event", "transaction"});

            insertVC(database, 4000, "Assets", "Open Assets", 0, false, new String[]{"asset"});

            insertVC(database, 5000, "Media Tracking", "Media Tracking", 0, false, new String[]{"media", "photo", "picture", "image", "video"});
            insertVC(database, 6000, "Document Tracking", "Document Tracking", 0, false, new String[]{"document", "file", "docs"});

            insertVC(database, 7000, "Contact Groups", "Contact Groups", 0, false, new String[]{"contact groups", "groups"});
            insertVC(database, 8000, "My Places", "My places and Movement Log", 0, false, new String[]{"myplace", "my place", "mylocation", "my location", "place", "location", "waypoint", "way point"});
            insertVC(database, 9000, "MEMOcard", "MEMOcard", 0, false, new String[]{"memocard", "memo card", "memo"});
            insertVC(database, 10000, "Voice Memo", "Voice Memo", 0, false, new String[]{"voice memo", "voice note"});
            insertVC(database, 11000, "Medicine Schedule", "Schedule your medication", 0, false, new String[]{"medicines schedule", "medicine schedule", "medicine list", "medicine"});
            insertVC(database, 12000, "Shopping List", "Say purchase followed by the item to purchase", 0, false, new String[]{"purchases", "purchase list", "shopping list", "shopping"});

            insertVC(database, 13000, "Applications", "Installed Applications list", 0, false, new String[]{"application", "app"});

            insertVC(database, 14000, "Card Reader", "Read a Business Card and save", 0, false, new String[]{"business card", "card scanner", "card reader"});
            insertVC(database, 15000, "QR Code Reader", "QR Code Reader", 0, false, new String[]{"qr code", "qr scanner", "qr reader", "qr"});
            insertVC(database, 16000, "Share Data", "Share Data", 0, false, new String[]{"share", "send"});

            insertVC(database, 17000, "Upcoming Reminders", "Say upcoming reminders", 0, false, new String[]{"upcoming reminder", "recent reminder", "read reminder", "reminders"});

            insertVC(database, 18000, "Phone Mode", "Say Phone Mode followed by the Mode Name and time", 0, false, new String[]{"phone mode", "phonemode"});
            insertVC(database, 19000, "Contacts", "My Phone Contacts", 0, false, new String[]{"phone contact", "my contact", "contact"});
            insertVC(database, 20000, "JA Messages", "Open Johnnysapp Messages", 0, false, new String[]{"johnnysapp message"});
            insertVC(database, 21000, "SMS", "Phone SMS", 0, false, new String[]{"messages"});

            insertVC(database, 22000, "StopWatch", "Say Stopwatch to open Stopwatch", 0, false, new String[]{"stopwatch", "timer", "stop watch"});

            insertVC(database, 23000, "FlashLight", "Say flash light with duration", 0, false, new String[]{"torchlight", "torch light", "torch", "flashlight", "flash light", "light", "flash"});

            insertVC(database, 24000, "App Settings", "Open App Settings", 0, false, new String[]{"setting", "preference"});

            insertVC(database, 50000, "Periods", "Periods", 0, false, new String[]{"period"});

        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Uses what 1 and forceInsert false. Like the menu commands, these are written only when the
     * id is absent, so editing a keyword array here does not change a database that already has
     * that id.
     */
    private static void InitializeOtherKeywords(SQLiteDatabase database) {
        try {
            insertVC(database, 10, "Options", "All app Options", 1, false, new String[]{"option", "voice command", "help", "menu"});
            insertVC(database, 20, "Search", "Say search followed by search string", 1, false, new String[]{"search in a", "search in", "search for", "searching", "search", "find in a", "find in", "finding", "find", "look in a", "look in", "look for", "looking", "look"});
            insertVC(database, 30, "Fetch", "Say fetch, pick, pic, get, take, show or display followed by the search string", 1, false, new String[]{"fetch my", "fetch", "pick my", "pick", "pic my", "pic", "get my", "get", "take my", "take", "show my", "show", "display my", "display"});
            insertVC(database, 40, "Redial / Repeat Call", "Say Redial or repeat call", 1, false, new String[]{"repeat last call", "repeat recent call", "repeat previous call", "redial last call", "redial recent call", "redial previous call", "redial last number", "redial recent number", "redial previous number", "redial"});
            insertVC(database, 50, "Make a Call", "Say call followed by contact name or number", 1, false, new String[]{"call now", "call him", "call her", "calling", "call"});
            insertVC(database, 60, "Send an SMS", "Say message followed by contact name or number, and then say your message when it asks", 1, false, new String[]{"send a message", "send message", "send an sms", "send sms", "sms", "message", "messaging", "text"});
            insertVC(database, 70, "Recent Events", "Say recent events", 1, false, new String[]{"recent event", "last event", "previous event", "recent notification", "last notification", "previous notification", "notification"});
            insertVC(database, 80, "Recent Calls", "Say recent calls, missed calls or calls", 1, false, new String[]{"read previous call", "read call", "recent call", "previous call", "missed call", "last call"});
            insertVC(database, 90, "Recent Messages", "Say recent messages, missed messages", 1, false, new String[]{"read previous message", "read message", "recent message", "previous message", "unread message"});
            insertVC(database, 100, "Silence", "Say Silence followed by duration or time", 1, false, new String[]{"silence for", "silence till", "silence", "silent for", "silent till", "silent"});
            insertVC(database, 110, "Shopping", "Say Shop/Purchase Followed by the Item Name", 1, false, new String[]{"shop", "purchase", "buy"});
            insertVC(database, 120, "Quick Reminder", "Say Quick Reminder followed by name", 1, false, new String[]{"quick reminder"});
            insertVC(database, 125, "New Reminder", "Say New Reminder followed by name", 1, false, new String[]{"reminder", "remind"});
            insertVC(database, 130, "My Status", "Say status to view current status", 1, false, new String[]{"my status", "current status", "status"});

        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * forceInsert is true, so each of these commands is deleted and rebuilt with its keywords on
     * every call, and array edits here take effect on the next run. A keyword listed under several
     * ids, such as "stop" under 260, 270 and 280, is stored as a separate row for each.
     */
    private static void RecreateInternalCommands(SQLiteDatabase database) {
        try {
            //Action Commands
            insertVC(database, 210, "Action Commands - Open", "", 2, true, new String[]{"open", "run", "execute", "view", "show", "goto", "go to", "list"});
            insertVC(database, 220, "Action Commands - Edit", "", 2, true, new String[]{"set", "add", "new", "create", "save", "activate", "enable", "make"});

            //Fixed Commands
            insertVC(database, 230, "Fixed Commands - Nav", "", 2, true, new String[]{"next", "previous", "completed", "complete", "last", "first"});
            insertVC(database, 240, "Fixed Commands - Reminder", "", 2, true, new String[]{"snooze all", "snooze", "move to mylog", "send to mylog", "move to my event", "send to my event", "to queue", "to q", "queue", "q"});
            insertVC(database, 250, "Fixed Commands - Repeat", "", 2, true, new String[]{"redo", "repeat", "pardon", "sorry"});
            insertVC(database, 260, "Fixed Commands - Stop", "", 2, true, new String[]{"cancel", "stop", "no", "close", "reset", "wait", "stupid", "shit", "s***", "pause"});
            insertVC(database, 270, "Fixed Commands - Exit1", "", 2, true, new String[]{"stop", "cancel", "close", "exit"});
            insertVC(database, 280, "Fixed Commands - Exit2", "", 2, true, new String[]{"stop", "cancel", "close", "exit", "pause", "reset"});
            insertVC(database, 290, "Fixed Commands - Continue", "", 2, true, new String[]{"ok", "okay", "yes", "proceed", "continue", "confirm", "go on", "go ahead", "alright", "good", "great", "next"});

        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Looks up the command first. If it exists and the insert is not forced, the method returns
     * without touching keywords; if forced, the command is deleted. A new command row is then
     * saved, old keywords for the id are removed, and each keyword is inserted. For example, a
     * forced call for 250 ends with one command row and four keyword rows.
     */
    private static void insertVC(SQLiteDatabase database, int CommandId, String CommandName, String CommandDesc, int CommandWhat, boolean forceInsert, String[] keywords) {
        try {
            Table_VoiceCommands command = Table_VoiceCommands.get(database, CommandId);
            if(command!=null){
                if (!forceInsert){
                    return;
                } else {
                    Table_VoiceCommands.delete(database, CommandId);
                }
            }

            command = new Table_VoiceCommands();
            command.setFieldInt("command_id", CommandId);
            command.setField("command_name", CommandName);
            command.setField("command_desc", CommandDesc);
            command.setFieldInt("command_what", CommandWhat);
            command.save(database);

            //delete existing keywords if any
            Table_VoiceCommandsKeywords.deleteAll(database, CommandId);

            // A null or empty keyword array leaves the command with no keywords, since the
            // previous ones were already deleted.
            if(keywords!=null && keywords.length>0){
                for(String keyword : keywords) {
                    // Each keyword needs a fresh instance whose id starts at 0. A reused instance
                    // would carry the id set by its first save, and the next save would update
                    // that row instead of inserting.
                    Table_VoiceCommandsKeywords itemKeyword = new Table_VoiceCommandsKeywords();
                    itemKeyword.setFieldInt(Table_VoiceCommandsKeywords.FIELD_COMMAND_ID, CommandId);
                    itemKeyword.setField(Table_VoiceCommandsKeywords.FIELD_KEYWORDS, keyword);
                    itemKeyword.save(database);
                }
            }

        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Copies rows from the four legacy tables into commands_list and commands_keywords, then drops
     * the legacy tables. Each INSERT passes NULL as the first column so AUTOINCREMENT assigns the
     * id. Menu rows get command_what 0 and other rows get 1. If a legacy table cannot be queried,
     * rawQuery throws and the method returns before any drop; this happens, for example, once
     * menu_items no longer exists.
     */
    private static void moveFromOtherTables(SQLiteDatabase db) {
        Cursor cr;
        try {
            cr = db.rawQuery("SELECT * FROM menu_items", null);
            // The copy runs only when the legacy table has rows. An empty table is skipped here
            // but is still dropped below.
            if ( cr != null && cr.getCount()>0 ) {
                // The INSERT has no column list, so the selected values fill commands_list columns
                // by position: id, command_id, name, desc, what.
                db.execSQL("INSERT INTO commands_list " +
                        "SELECT " +
                        "NULL," +
                        "menu_id," +//command_id
                        "menu_name," +//command_name
                        "menu_desc," +//command_desc
                        "0 "+//command_what
                        "FROM menu_items");
            }

            try {
                if(cr!=null)
                    cr.close();
            } catch (Exception e){
            }

            // The cursor variable is reused for each legacy table, so the previous cursor is
            // closed before every new query.
            cr = db.rawQuery("SELECT * FROM menu_items_keywords", null);
            if ( cr != null && cr.getCount()>0 ) {
                // Fills id, command_id and command_keyword by position, matching the column order
                // in Table_VoiceCommandsKeywords.getCreateTable.
                db.execSQL("INSERT INTO "+Table_VoiceCommandsKeywords.TABLE_NAME+" " +
                        "SELECT " +
                        "NULL," +
                        "menu_id," +//command_id
                        "menu_keyword" +//command_keyword
                        " FROM menu_items_keywords");
            }

            try {
                if(cr!=null)
                    cr.close();
            } catch (Exception e){
            }

            // Same copy as for menu_items, except that every row gets command_what 1.
            cr = db.rawQuery("SELECT * FROM other_items", null);
            if ( cr != null && cr.getCount()>0 ) {
                db.execSQL("INSERT INTO commands_list " +
                        "SELECT " +
                        "NULL," +
                        "item_id," +//command_id
                        "item_name," +//command_name
                        "item_desc," +//command_desc
                        "1 "+//command_what
                        " FROM other_items");
            }

            try {
                if(cr!=null)
                    cr.close();
            } catch (Exception e){
            }

            cr = db.rawQuery("SELECT * FROM other_items_keywords", null);
            if ( cr != null && cr.getCount()>0 ) {
                db.execSQL("INSERT INTO "+Table_VoiceCommandsKeywords.TABLE_NAME+" " +
                        "SELECT " +
                        "NULL," +
                        "item_id," +//command_id
                        "item_keyword" +//command_keyword
                        " FROM other_items_keywords");
            }
        } catch (Exception e){
            // Returning here skips every drop, so the legacy tables remain when any copy step
            // throws.
            e.printStackTrace();
            return;
        }

        // Closes the cursor from the last legacy query, which the try block leaves open.
        try {
            if(cr!=null)
                cr.close();
        } catch (Exception e){
        }

        //DROP TABLES
        try {
            // Each drop has its own try, so one missing table does not stop the remaining drops.
            db.execSQL("DROP TABLE menu_items");
        } catch (Exception ee){}

        try {
            db.execSQL("DROP TABLE menu_items_keywords");
        } catch (Exception ee){}

        try {
            db.execSQL("DROP TABLE other_items");
        } catch (Exception ee){}

        try {
            db.execSQL("DROP TABLE other_items_keywords");
        } catch (Exception ee){}
    }
}
