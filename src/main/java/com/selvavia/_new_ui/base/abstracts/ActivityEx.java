/*
 * Base activity that locks screens to portrait, opens the shared SQLite database and Settings on
 * creation, and routes lifecycle, menu and context-menu events through common handlers. The static
 * Db, settings and appContext are shared by every subclass and by FragmentEx, which copies
 * ActivityEx.Db when attached, so an ActivityEx must have been created first. The edit-box context
 * menu records the long-pressed EditText. Clipboard text, a picked date or time, the current
 * date-time, or text returned by the call log/SMS/contact picker is then inserted at that field's
 * cursor. Static helpers start child activities for a result, optionally resolved from a module
 * id.
 */
package main.java.com.selvavia._new_ui.base.abstracts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.MyApplication;
import main.java.com.selvavia._new_ui._help_guidance.ContextHelps;
import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
import main.java.com.selvavia._new_ui.activities.Activity_Help;
import main.java.com.selvavia._new_ui.analytics.DatabaseHandler_Analytics;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.location_tracker.DatabaseHandler_LocationHistory;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.EditFx;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.static_fx.ShortcutHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

public class ActivityEx extends AppCompatActivity {
    public static final String GO_HOME = "TO_HOME";

    /**
     * Result codes; RES_OK equals the platform RESULT_OK (-1), so a check against it also matches
     * the standard success result.
     */
    public final static int RES_DELETE = -101;
    public final static int RES_UPDATE = -102;
    public final static int RES_NAVIGATE = -103;
    public final static int RES_REFRESH = 16;
    public final static int RES_OK = RESULT_OK; //-1
    public final static int RES_CANCEL = 10;

    /**
     * Request codes for startActivityForResult; REQ_CONTEXT_MENU is the one this class itself
     * handles in onActivityResult.
     */
    public final static int REQ_INIT_DATA = 10111;
    public final static int REQ_REGISTER = 10101;
    public final static int REQ_TEMPLATE = 280;
    public final static int REQ_VIEW_LIST = 10;
    public final static int REQ_EDIT_DATA = 12;
    public final static int REQ_VIEW_DATA = 11;

    public final static int REQ_ASSET = 250;
    public final static int REQ_PARTY = 240;
    public final static int REQ_CATEGORY = 230;
    public final static int REQ_METADATA = 220;
    public final static int REQ_REMINDER = 210;
    public final static int REQ_REMINDER_A = 212;
    public final static int REQ_TODO = 260;
    public final static int REQ_UNLOCK = 13232;
    public final static int REQ_CALLLOG_SMS = 7500;
    public final static int REQ_CALLLOG = 270;
    public final static int REQ_PRIVACY_POLICY = 11000;
    public final static int REQ_PERMISSIONS = 11001;
    public final static int REQ_VOICE_GUIDE = 999;
    public final static int REQ_LICENSE = 22222;
    public final static int REQ_LANGUAGE = 21212;
    public final static int REQ_GUIDE_LIST = 1415;
    public final static int REQ_MAIN_APP = 11111;

    public final static int REQ_MIGRATE = 4321;
    public final static int REQ_FORECAST = 7245;
    public final static int REQ_CONTEXT_MENU = 7235;
    public final static int REQ_SILENCE = 7255;
    public final static int REQ_ADD_LULLABY = 710;
    public final static int REQ_CONTACTS = 150;
    public final static int REQ_CONTACT = 155;
    public final static int REQ_GRP_MEMBERS = 165;
    public final static int REQ_CONTACT_GRP = 160;
    public final static int REQ_ATTACHMENTS = 700;
    public final static int REQ_IMAGE = 135;
    public final static int REQ_DRAWING = 145;
    public final static int REQ_DRAW = 140;
    public final static int REQ_CAMERA = 130;
    public final static int REQ_GALLERY = 120;
    public final static int REQ_RECORD_MEMO = 112;
    public final static int REQ_AUDIO = 115;
    public final static int REQ_RECORD = 110;

    public final static int REQ_PICK_GROUPS = 603;
    public final static int REQ_PICK_MEMBER = 604;
    public final static int REQ_PICK_SMS = 607;
    public final static int REQ_PARTY1 = 605;
    public final static int REQ_PARTY2 = 606;

    /**
     * EditText whose context menu was last opened; set in onCreateContextMenu and read later by
     * onContextItemSelected, the date/time callbacks and onActivityResult.
     */
    EditText mContextMenuEditText = null;

    //region Variables

    public static SQLiteDatabase Db;

    /**
     * Set to this activity in onCreate and used by the menu handlers and focus helpers.
     */
    public Context context;

    /**
     * Static, so each newly created activity replaces it and all share the latest one.
     */
    public static Settings settings;

    /**
     * Application context, set by the first onCreate or createDb call and kept afterwards.
     */
    public static Context appContext;

    /**
     * Package names compared by isAppJA and isAppMM.
     */
    public static final String appJA1 = "com.atoz.johnnysapp";
    public static final String appJA2 = "com.johnnysapp";
    public static final String appJAName = "JohnnysApp";
    public static final String appMM1 = "com.atoz.mother";
    public static final String appMM2 = "com.mothersapp";
    public static final String appMMName = "MotherCare";
    //endregion Variables

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass is held in portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Only the first value is kept; later activities reuse it.
        appContext = ActivityEx.appContext == null ? this.getApplicationContext() : appContext;

        context = this;
        Lang.initialize(context.getApplicationContext());

        final SQLiteDatabase sqLiteDatabase;

        // createDb(Activity) also creates subdirectories and opens Db only when it is missing or
        // closed, so recreated activities reuse one connection.
        sqLiteDatabase = createDb(this);

        // Settings is rebuilt for each activity on top of the shared connection.
        settings = new Settings(this, sqLiteDatabase);

        // A failure to write this flag is printed and ignored so onCreate still finishes.
        try {
            settings.setSettingBoolean("SHOPPING_SPECIAL_APP", true);
        }catch (Exception e) {
            e.printStackTrace();
        }

        LicenseManager.updateFR(this);

        ShortcutHelper.createVoiceShortCut(this);
    }

    public void onResume() {
        super.onResume();

        // Pairs with onPause: the application timer started there is stopped here, so it runs only
        // between one activity's pause and the next resume.
        MyApplication application = (MyApplication) getApplication();
        boolean isAppWentToBg = application.wasInBackground;

        application.stopActivityTransitionTimer();
    }

    public void onPause() {
        super.onPause();

        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    // PermissionManager class
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result to the PermissionManager instance for this activity.
        PermissionManager.getInstance(this).onRequestPermissionsResult(reqCode, permissions, grantResults);
    }

    /**
     * Runs each time the menu is prepared; the help item uses id -1111 and is looked up first so
     * it is added only once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            MenuItem whatsAppItem = menu.findItem(R.id.action_whatsapp);
            // The action_whatsapp item, when the menu has one, is shown only if
            // StaticFxs.hasWhatsApp returns true.
            if (whatsAppItem != null) whatsAppItem.setVisible(StaticFxs.hasWhatsApp(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (menu.findItem(-1111) == null) {
                // Reset on each pass that adds the item; once the item exists this block is
                // skipped and the earlier path is kept.
                CONTEXT_HELP_FILE = "";
                // Help is looked up by the runtime class name, so each subclass gets its own page;
                // with no entry no help item is added.
                ContextHelps helps = ContextHelps.getBy(this.getClass().getName());
                if (helps != null) {
                    CONTEXT_HELP_FILE =  "file:///android_asset/help/en/" + helps.helpFile();
                    MenuItem helpMenuItem = menu.add(0, -1111, 0, R.string.label_help);
                    helpMenuItem.setIcon(R.drawable.__help_white_72dp);
                    helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asset URL of this activity's help page, filled in onPrepareOptionsMenu and opened when the
     * -1111 item is picked; empty until then.
     */
    private String CONTEXT_HELP_FILE = "";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            // The action bar home/up arrow closes this activity.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
            else if (item.getItemId() == -1111) {
                Activity_Help.startHelp(context, CONTEXT_HELP_FILE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    // Context menu related functions
    //region
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first so the menu holds only the app's edit-box items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.__editbox_context, menu);

        ClipboardManager ClipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste is removed when the clipboard holds no text.
        if (!ClipMgr.hasText()) {
            menu.removeItem(R.id.action_paste);
        }

        // Reset each time so a menu opened on a view that is not an EditText leaves no earlier
        // target.
        mContextMenuEditText = null;
        if (v instanceof EditText) {
            mContextMenuEditText = (EditText) v;
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // With no target EditText no item is handled, and false lets other handlers see it.
        if (mContextMenuEditText == null) return false;

        // Items either set append for the shared insert at the end, or clear doAppend when they
        // insert later themselves or are not recognised.
        boolean doAppend = true;
        String append = "";
        switch (item.getItemId()) {
            case R.id.action_paste:
                ClipboardManager ClipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (ClipMgr.hasText()){
                    ClipData.Item clip = ClipMgr.getPrimaryClip().getItemAt(0);
                    CharSequence pastedData = clip.getText();
                    // The clipboard text is inserted followed by a space.
                    append = ClipMgr.getText().toString() + " ";
                }
                break;

            case R.id.action_insert_recent_sms:
            case R.id.action_insert_a_contact:
            case R.id.action_insert_recent_calls:
                Intent intent = new Intent(this, Activity_CallLogSMSContactPick.class);
                // TYPE picks the list: 2 for a contact, 1 for recent SMS, 0 for recent calls; the
                // choice comes back through onActivityResult under REQ_CONTEXT_MENU.
                intent.putExtra("TYPE", item.getItemId() == R.id.action_insert_a_contact ? 2 : (item.getItemId() == R.id.action_insert_recent_sms ? 1 : 0));
                intent.putExtra("OPTIONS", true);
                startActivityForResult(intent, REQ_CONTEXT_MENU);
                doAppend = false;
                break;

            case R.id.action_insert_date:
                // The chosen date plus a space is inserted in the callback, so the shared insert
                // below is skipped.
                DateUtils.pickDate(null, this, (calendar, formattedDateTime) -> {
                    int pos = mContextMenuEditText.getSelectionStart();
                    // getSelectionStart gives -1 when the field has no cursor, so it is clamped to
                    // 0 and text goes to the start.
                    pos = Math.max(pos, 0);
                    mContextMenuEditText.getText().insert(pos, formattedDateTime + " ");
                });
                doAppend = false;
                break;

            case R.id.action_insert_time:
                // Same as the date case, with the picked time.
                DateUtils.pickTime(null, this, (calendar, formattedDateTime) -> {
                    int pos = mContextMenuEditText.getSelectionStart();
                    pos = Math.max(pos, 0);
                    mContextMenuEditText.getText().insert(pos, formattedDateTime + " ");
                });
                doAppend = false;
                break;

            case R.id.action_insert_datetime:
                // Inserted directly with a trailing space, without a picker.
                append = DateUtils.getLocalDateTime() + " ";
                break;

            default:
                doAppend = false;
                break;
        }

        // Inserts at the cursor, or at position 0 when there is none; errors are logged rather
        // than thrown.
        if (doAppend) {
            try {
                int pos = mContextMenuEditText.getSelectionStart();
                pos = Math.max(pos, 0);
                mContextMenuEditText.getText().insert(pos, append);
                if (item.getItemId() != R.id.action_paste && append.equals("no-name")) {
                    mContextMenuEditText.setSelection(pos, pos + append.length());
                }
            } catch (Exception e) {
                Log.e("onContextItemSelected", e.toString());
            }
        }
        return super.onContextItemSelected(item);
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from the context-menu picker is handled: the "result" extra plus a
        // space goes at the cursor of the EditText recorded when the menu opened.
        if (requestCode == REQ_CONTEXT_MENU && resultCode == RESULT_OK && mContextMenuEditText != null) {
            int pos = mContextMenuEditText.getSelectionStart();
            pos = Math.max(pos, 0);
            mContextMenuEditText.getText().insert(pos, data.getStringExtra("result") + " ");
        }

        // super is called in every case, including after the insert.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Errors from EditFx are logged and never reach the caller; hideFocus below does the same.
     */
    public void showFocus(View view) {
        try {
            EditFx.showFocus(context, view);
        } catch (Exception e) {
            Log.e("showFocus", e.toString());
        }
    }

    public void hideFocus(View view) {
        try {
            EditFx.hideFocus(context, view);
        } catch (Exception e) {
            Log.e("hideFocus", e.toString());
        }
    }

    /**
     * Writes through the static Db, so createDb must have run first.
     */
    public void updateLastView(String module, String itemId, String itemTitle, int requestCode) {
        StaticFxs.updateLastView(Db, module, itemId, itemTitle, requestCode);
    }

    /**
     * Opens the shared database only when Db is null or closed, then initialises the module tables
     * and the analytics, help and location-history handlers. The handler instances are not kept,
     * and each failure is printed without stopping the others. Unlike the Activity overload, it
     * creates no directories.
     */
    public static SQLiteDatabase createDb(Context context) {
        appContext = ActivityEx.appContext == null ? context.getApplicationContext() : appContext;

        DateUtils.init(appContext);

        if (Db == null || !Db.isOpen()) {
            Db = DBHandler.create(context);
            DatabaseMM.initDb(Db);
            try {
                DatabaseHandler_Analytics db = new DatabaseHandler_Analytics(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHandler_Helps db = new DatabaseHandler_Helps(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHandler_LocationHistory db = new DatabaseHandler_LocationHistory(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Db;
    }

    /**
     * Same as the Context overload, plus DirHelper.createSubDirs, which runs on every call, even
     * when Db is already open.
     */
    public static SQLiteDatabase createDb(Activity activity) {
        appContext = ActivityEx.appContext == null ? activity.getApplicationContext() : appContext;

        DateUtils.init(appContext);

        DirHelper.createSubDirs(activity);

        if (Db == null || !Db.isOpen()) {
            Db = DBHandler.create(activity);
            DatabaseMM.initDb(Db);
            try {
                DatabaseHandler_Analytics db = new DatabaseHandler_Analytics(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHandler_Helps db = new DatabaseHandler_Helps(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DatabaseHandler_LocationHistory db = new DatabaseHandler_LocationHistory(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Db;
    }

    /**
     * True when the package name matches either appJA constant; if reading the name throws, the
     * result is true, whereas isAppMM gives false in that case.
     */
    public static boolean isAppJA(Context context) {
        try {
            return appJA1.equals(context.getPackageName()) || appJA2.equals(context.getPackageName());
        } catch(Exception ignored) {}
        return true;
    }

    public static boolean isAppMM(Context context) {
        try {
            return appMM1.equals(context.getPackageName()) || appMM2.equals(context.getPackageName());
        } catch(Exception ignored) {}
        return false;
    }

	//region <<< Impl: Start Fragment & Activity (Activity_Main & this) >>>

    public void startFragmentByTag(int fragmentId, Bundle bundle, int requestCode) {
        startFragmentByTag(this, fragmentId, bundle, requestCode);
    }

    /**
     * Maps a module id to its activity class through Modules.getActivity; an id with no class does
     * nothing, and any exception is printed, so callers see no error.
     */
    public static void startFragmentByTag(Activity activity, int fragmentId, Bundle bundle, int requestCode) {
        try {
            Class<?> activityClass = Modules.getActivity(fragmentId);
            if (activityClass == null) return;
            startActivity(activity, activityClass, requestCode, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 still goes through startActivityForResult, so this activity's
     * onActivityResult is later called with requestCode 0.
     */
    public void startActivity(Class<?> activity) {
        startActivity(this, activity, 0, null);
    }

    public void startActivity(Class<?> activity, int requestCode) {
        startActivity(this, activity, requestCode, null);
    }

    public void startActivity(Class<?> activity, int requestCode, Bundle bundle) {
        startActivity(this, activity, requestCode, bundle);
    }

    /**
     * The bundle's extras are copied into the intent when one is given; a negative requestCode
     * starts the child without returning a result.
     */
    public static void startActivity(Activity activity, Class<?> child, int requestCode, Bundle bundle) {
        Intent intent = new Intent(activity, child);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, requestCode);
    }
	//endregion <<< Impl: Start Fragment & Activity (Activity_Main & this) >>>

}
