/*
 * Keeps a fixed catalog of guide targets, each pairing a numeric ID and display label with an
 * optional table, key column and SQL filter. A caller gets the single shared instance through
 * init() and then reads IDs and names, looks up a Module by ID, or starts the module's screen with
 * performAction. Module.hasCondition counts matching rows in the module's table to decide whether
 * the target applies. Modules without a table fall back to hasConditionEx, where only the local
 * backup entry has its own rule. The list is filled once in the constructor and is only read
 * afterwards.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.initial_wizard.Activity_Start_Initial_Wizard;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.module_diary.Activity_Diary_Entry;
import main.java.com.selvavia._new_ui.module_documents.Activity_DocumentScan;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetings;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_KeepInTouch;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_OpenContactProfile;
import main.java.com.selvavia._new_ui.module_memocard.Activity_MEMOcardWizard;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.static_fx.Modules;

public class GuideModuleIDs {

    /**
     * The IDs go up in steps of ten per feature, with sub-entries at offsets of two. The switches
     * in performAction and hasConditionEx branch on these values, and getModule returns the first
     * match, so each ID must stay unique.
     */
    private static final int MID_QUICK_SCRIBBLE=10;
    private static final int MID_SCRIBBLE_SEARCH=12;
    private static final int MID_SCRIBBLE_NEW_UNIT=14;

    private static final int MID_TODO_WIZARD=20;
    private static final int MID_TODO_NEW=22;
    private static final int MID_TODO_SMS=24;
    private static final int MID_TODO_PRIORITY=26;
    private static final int MID_DIARY=30;

    private static final int MID_ASSETS_WIZARD=40;
    private static final int MID_ASSETS_ENTRY=42;

    private static final int MID_MEDIA=50;
    private static final int MID_DOCUMENTS=60;
    private static final int MID_MEMOCARD =100;
    private static final int MID_KEEP_IN_TOUCH =70;
    private static final int MID_KEEP_IN_TOUCH_PROFILE =72;
    private static final int MID_KEEP_IN_TOUCH_FEST_GREET =74;
    private static final int MID_LOCAL_BKP=1000;


    /**
     * Created on the first init() call and reused afterwards.
     */
    private static GuideModuleIDs mInstance;

    /**
     * Insertion order in the constructor sets the order of getModuleIDs and getModuleNames, which
     * is not numeric order: MEMOCARD (100) comes before KEEP_IN_TOUCH (70).
     */
    ArrayList<Module> ModuleList = new ArrayList<>();

    /**
     * Modules can share a table and differ only by CONDITIONS. Quick Scribble and Diary both read
     * "scribble" and are split by SCRIBBLE_TYPE, just as Media and Documents split
     * "media_documents" by MEDIA_TYPE. Each CONDITIONS string begins with " AND " because it is
     * appended straight after the key filter.
     */
    Module QUICK_SCRIBBLE = new Module(MID_QUICK_SCRIBBLE, "Quick Scribble", "scribble", "id", " AND SCRIBBLE_TYPE='S' ");
    /**
     * The two-argument form leaves TABLE empty, so hasCondition for these entries goes to
     * hasConditionEx and returns true.
     */
    Module SCRIBBLE_SEARCH = new Module(MID_SCRIBBLE_SEARCH, ">> Scribble Search");
    Module SCRIBBLE_NEW_UNIT = new Module(MID_SCRIBBLE_NEW_UNIT, ">> Scribble New Unit");

    Module TODO_WIZARD = new Module(MID_TODO_WIZARD, "ToDO Wizard", "todo_list", "id", "");
    Module TODO_NEW = new Module(MID_TODO_NEW, ">> ToDOs Entry");
    Module TODO_SMS = new Module(MID_TODO_SMS, ">> ToDOs SMS");
    Module TODO_PRIORITY = new Module(MID_TODO_PRIORITY, ">> ToDOs Priority");

    Module DIARY = new Module(MID_DIARY, "Diary", "scribble", "id", " AND SCRIBBLE_TYPE='D' ");

    Module ASSETS_WIZARD = new Module(MID_ASSETS_WIZARD, "Assets Wizard", "assets", "id", "");
    Module ASSETS_ENTRY = new Module(MID_ASSETS_ENTRY, ">> Assets Entry");

    Module MEDIA = new Module(MID_MEDIA, "Media", "media_documents", "id", " AND MEDIA_TYPE='M' ");
    Module DOCUMENTS = new Module(MID_DOCUMENTS, "Documents", "media_documents", "id", " AND MEDIA_TYPE='D' ");

    Module MEMOCARD = new Module(MID_MEMOCARD, "Memocard", "memocard", "id", "");

    Module KEEP_IN_TOUCH = new Module(MID_KEEP_IN_TOUCH, "Keep in Touch", "contact_profile", "id", "");
    Module KEEP_IN_TOUCH_PROFILE = new Module(MID_KEEP_IN_TOUCH_PROFILE, ">> Contact Profile");
    Module KEEP_IN_TOUCH_FEST_GREET = new Module(MID_KEEP_IN_TOUCH_FEST_GREET, ">> Festivals & Occasions");

    Module LOCAL_BKP = new Module(MID_LOCAL_BKP, "Local Backup");


    public static GuideModuleIDs init(){
        if(mInstance==null)
            mInstance=new GuideModuleIDs();
        return mInstance;
    }

    private GuideModuleIDs(){
        ModuleList.add(QUICK_SCRIBBLE);
        ModuleList.add(SCRIBBLE_SEARCH);
        ModuleList.add(SCRIBBLE_NEW_UNIT);
        ModuleList.add(TODO_WIZARD);
        ModuleList.add(TODO_NEW);
        ModuleList.add(TODO_SMS);
        ModuleList.add(TODO_PRIORITY);
        ModuleList.add(DIARY);
        ModuleList.add(ASSETS_WIZARD);
        ModuleList.add(ASSETS_ENTRY);
        ModuleList.add(MEDIA);
        ModuleList.add(DOCUMENTS);
        ModuleList.add(MEMOCARD);
        ModuleList.add(KEEP_IN_TOUCH);
        ModuleList.add(KEEP_IN_TOUCH_PROFILE);
        ModuleList.add(KEEP_IN_TOUCH_FEST_GREET);
        ModuleList.add(LOCAL_BKP);
    }
    /**
     * Linear scan over the list; returns null when no module has this ID.
     */
    public Module getModule(int ID){
        for(Module M:ModuleList)
            if(M.ID==ID)
                return M;
        return null;
    }

    /**
     * The returned array lines up index for index with getModuleNames, so ids[i] belongs to
     * names[i].
     */
    public int[] getModuleIDs(){
        int[] ids = new int[ModuleList.size()];
        for(int i=0;i<ModuleList.size();i++)
            ids[i]=ModuleList.get(i).ID;
        return ids;
    }

    public String[] getModuleNames(){
        String[] names = new String[ModuleList.size()];
        for(int i=0;i<ModuleList.size();i++)
            names[i]=ModuleList.get(i).NAME;
        return names;
    }



    public static class Module {
        final int ID;
        final String NAME;
        final String TABLE;
        final String PKEY;
        final String CONDITIONS;

        /**
         * TABLE, PKEY and CONDITIONS are concatenated directly into the query in hasCondition, so
         * they must form valid SQL together.
         */
        public Module(int ID, String name, String table, String pkey, String conditions) {
            this.ID = ID;
            this.NAME = name;
            this.TABLE = table;
            this.PKEY = pkey;
            this.CONDITIONS = conditions;
        }

        public Module(int ID, String name) {
            this.ID = ID;
            this.NAME = name;
            // Empty strings rather than null, so TABLE.isEmpty() in hasCondition can detect
            // modules without a table.
            this.TABLE = "";
            this.PKEY = "";
            this.CONDITIONS = "";
        }

        /**
         * A new handle is obtained from ActivityEx.createDb on each call.
         */
        private SQLiteDatabase getDb(Context context){
            return ActivityEx.createDb(context);
        }

        // true when the module's table holds at most the given number of matching rows
        public boolean hasCondition(Context context, int minRowCount){
            if(TABLE.isEmpty()){
                return hasConditionEx(context, minRowCount);
            }

            SQLiteDatabase db = getDb(context);
            // For QUICK_SCRIBBLE the query is "SELECT id FROM scribble WHERE id>0  AND
            // SCRIBBLE_TYPE='S' ", so only rows with a positive key and the matching type are
            // counted.
            Cursor cursor = db.rawQuery("SELECT " + PKEY + " FROM " + TABLE + " WHERE " + PKEY + ">0 " + CONDITIONS, null);
            try {
                if (cursor != null) {
                    // Example: with minRowCount 0, an empty result gives 0 <= 0 and returns true,
                    // while one row returns false. If the cursor is null, the method returns
                    // false.
                    if (cursor.getCount() <= minRowCount)
                        return true;
                }
            } finally {if(cursor!=null) cursor.close();}
            return false;
        }

        /**
         * Only MID_LOCAL_BKP has a rule here. Every other ID, and any exception thrown while
         * reading the setting or parsing the date, falls through to true.
         */
        public boolean hasConditionEx(Context context, int minRowCount){
            try{
                switch (ID){
                    case GuideModuleIDs.MID_LOCAL_BKP:
                        Settings userSettings=new Settings(context,ActivityEx.Db);
                        // Reads the stored time of the last backup from the settings held in
                        // ActivityEx.Db.
                        String dateTimeStr=userSettings.getSetting(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_LAST,"");
                        // True when more than seven days separate now and the last backup.
                        // Example: a gap of 10 days gives 10 > 7, which is true, while exactly 7
                        // days gives false.
                        return (DateUtils.diffInDays(DateUtils.getDateTime(),DateUtils.getDateTime(dateTimeStr))>7);
                }
            }catch(Exception e){e.printStackTrace();}
            return true;
        }
    }

    /**
     * Builds an Intent for the module's ID and starts it from the given activity. An ID with no
     * case leaves the intent null, so nothing is launched.
     */
    public void performAction(Activity context, GuideModuleIDs.Module module)
    {
        Intent initialintent = null;
        switch (module.ID) {

            case (MID_QUICK_SCRIBBLE):
                initialintent = new Intent(context, Activity_Scribble_Entry.class);
                // Opens the scribble editor on the ID supplied by
                // Activity_Base.getQuickScribbleID, in contrast to the new-unit case below, which
                // passes 0.
                initialintent.putExtra("ID", Activity_Base.getQuickScribbleID(context));
                break;
            case (MID_SCRIBBLE_SEARCH):
                // Scribble search opens a fragment by tag instead of an activity, so it returns
                // early and skips the startActivity call at the end.
                ActivityEx.startFragmentByTag(context, Modules.SCRIBBLE,null,0);
                return;
            case (MID_SCRIBBLE_NEW_UNIT):
                initialintent = new Intent(context, Activity_Scribble_Entry.class);
                initialintent.putExtra("ID", 0); //0 = new
                break;

            case(MID_TODO_WIZARD):
                initialintent = new Intent(context, Activity_Start_Initial_Wizard.class);
                initialintent.putExtra("FORCED",true);
                initialintent.putExtra("ENTRY_POINT",1);
                break;
            case(MID_TODO_NEW):
                initialintent=new Intent(context, Activity_ToDoEntry_GNRL.class);
                break;
            case(MID_TODO_SMS):
                initialintent=new Intent(context, Activity_ToDoEntry_GNRL.class);
                initialintent.putExtra("TASK_TYPE","SMS");
                initialintent.putExtra("TASK_TYPE_NAME","Timed Message");
                break;
            case(MID_TODO_PRIORITY):
                initialintent=new Intent(context, Activity_ToDoEntry_PLST.class);
                initialintent.putExtra("TASK_TYPE","PLST");
                initialintent.putExtra("TASK_TYPE_NAME","Priority List");
                break;

            case(MID_DIARY):
                initialintent=new Intent(context, Activity_Diary_Entry.class);
                break;

            case(MID_ASSETS_WIZARD):
                initialintent = new Intent(context, Activity_Start_Initial_Wizard.class);
                initialintent.putExtra("FORCED",true);
                initialintent.putExtra("ENTRY_POINT",3);
                break;
            case(MID_ASSETS_ENTRY):
                initialintent=new Intent(context, Activity_AssetEntry.class);
                break;



            case(MID_MEDIA):
                initialintent = new Intent(context, Activity_Start_Initial_Wizard.class);
                initialintent.putExtra("FORCED",true);
                initialintent.putExtra("ENTRY_POINT",2);
                break;

            case(MID_DOCUMENTS): initialintent=new Intent(context, Activity_DocumentScan.class); break;
            case (MID_MEMOCARD): initialintent=new Intent(context, Activity_MEMOcardWizard.class); break;
            case (MID_KEEP_IN_TOUCH): initialintent=new Intent(context, Activity_KeepInTouch.class); break;
            case (MID_KEEP_IN_TOUCH_PROFILE): initialintent=new Intent(context, Activity_OpenContactProfile.class);break;
            case (MID_KEEP_IN_TOUCH_FEST_GREET):  initialintent=new Intent(context, Activity_FestivalsGreetings.class); break;
            case(MID_LOCAL_BKP):
                // The backup entry opens the backup and restore preference screen. Its
                // hasConditionEx rule decides when this entry applies.
                initialintent=new Intent(context, Preference_BackupRestoreMain.class);
                break;
        }
        if (initialintent != null)
            context.startActivity(initialintent);
    }

}
